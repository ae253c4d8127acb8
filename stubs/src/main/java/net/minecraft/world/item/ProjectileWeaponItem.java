// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: only what this project uses (see README).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** The kind of item that shoots: bows and crossbows, which shoot arrows. */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** What it shoots from the shooter's inventory. */
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> stack.is(Items.ARROW);
    }

    /** What it shoots when the shooter holds it in a hand. */
    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    /** The projectile the shooter holds that {@code supported} takes, the off hand first; else empty. */
    public static ItemStack getHeldProjectile(LivingEntity shooter, Predicate<ItemStack> supported) {
        for (InteractionHand hand : new InteractionHand[] {InteractionHand.OFF_HAND, InteractionHand.MAIN_HAND}) {
            ItemStack held = shooter.getItemInHand(hand);
            if (supported.test(held)) return held;
        }
        return ItemStack.EMPTY;
    }
}
