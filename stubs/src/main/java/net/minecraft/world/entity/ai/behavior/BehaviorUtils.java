// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BehaviorUtils: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    /** Throws the stack to {@code target}: it lands there as a dropped item (no flight is modelled). */
    public static void throwItem(LivingEntity thrower, ItemStack stack, Vec3 target) {
        if (stack.isEmpty()) {
            return;
        }
        Containers.dropItemStack(thrower.level(), target.x, target.y, target.z, stack);
    }
}
