// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: only what this project uses (see README).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions the project names, registered under their minecraft ids when this class loads. */
public final class Potions {
    private Potions() {}

    public static final Holder<Potion> WATER = register("water", new Potion("water"));
    public static final Holder<Potion> AWKWARD = register("awkward", new Potion("awkward"));
    public static final Holder<Potion> HEALING =
        register("healing", new Potion("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1)));

    private static Holder<Potion> register(String name, Potion potion) {
        return BuiltInRegistries.POTION.register(
            ResourceKey.create(BuiltInRegistries.POTION.key(), Identifier.withDefaultNamespace(name)),
            potion);
    }
}
