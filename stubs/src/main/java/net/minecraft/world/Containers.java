// Stand-in for Minecraft's net.minecraft.world.Containers: only what this project uses (see README).
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Dropping container contents into the world. */
public final class Containers {
    private Containers() {
    }

    /** Drops the whole stack as one item entity at the position. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack.copy()));
        stack.setCount(0);
    }
}
