// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what this project uses (see README).
package net.minecraft.world.damagesource;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The damage types the project deals, and the registry they live in (the one in
 * BuiltInRegistries when there is one, else this class's own), so damage type tags can be bound
 * on {@link #REGISTRY}.
 */
public final class DamageTypes {
    private DamageTypes() {
    }

    public static final Registry<DamageType> REGISTRY = BuiltInRegistries.<DamageType>byKey(Registries.DAMAGE_TYPE)
            .orElseGet(() -> new MappedRegistry<>(Registries.DAMAGE_TYPE));

    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> CACTUS = register("cactus", "cactus");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush", "sweetBerryBush");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow");

    private static ResourceKey<DamageType> register(String path, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
        if (!REGISTRY.containsKey(key.identifier())) REGISTRY.register(key, new DamageType(msgId));
        return key;
    }
}
