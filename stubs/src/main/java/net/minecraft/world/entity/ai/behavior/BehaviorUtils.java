// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BehaviorUtils: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    /**
     * The thrower throws the stack to {@code target}: it lands there (no flight is modelled) as a
     * dropped item that records its thrower.
     */
    public static void throwItem(LivingEntity thrower, ItemStack stack, Vec3 target) {
        if (stack.isEmpty()) {
            return;
        }
        ItemEntity item = new ItemEntity(thrower.level(), target.x, target.y, target.z, stack.copy());
        item.setThrower(thrower);
        thrower.level().addFreshEntity(item);
    }
}
