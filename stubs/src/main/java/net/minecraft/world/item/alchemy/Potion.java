// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: only what this project uses (see README).
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: its name and the effects it gives. */
public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public List<MobEffectInstance> getEffects() { return effects; }

    @Override
    public String toString() { return "Potion[" + name + "]"; }
}
