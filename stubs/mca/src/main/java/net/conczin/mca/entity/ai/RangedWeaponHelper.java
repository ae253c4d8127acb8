// Stand-in for MCA's net.conczin.mca.entity.ai.RangedWeaponHelper: only what this project uses (see README).
package net.conczin.mca.entity.ai;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Finds the hand that holds a bow or crossbow. */
public final class RangedWeaponHelper {
    private RangedWeaponHelper() {
    }

    /** The hand holding a projectile weapon, the main hand first; null when neither does. */
    public static InteractionHand getWeaponHoldingHand(LivingEntity entity) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (entity.getItemInHand(hand).getItem() instanceof ProjectileWeaponItem) return hand;
        }
        return null;
    }
}
