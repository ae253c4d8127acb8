// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: only what this project uses (see README).
package net.minecraft.world.item.component;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** The item component of something eaten or drunk: how many ticks it takes. */
public record Consumable(int consumeTicks) {
    /** The particles and sounds of consuming; nothing is shown or heard here. */
    public void emitParticlesAndSounds(RandomSource random, LivingEntity user, ItemStack stack, int count) {
    }
}
