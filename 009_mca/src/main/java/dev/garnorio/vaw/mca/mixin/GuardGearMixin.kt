package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.GuardArrows
import dev.garnorio.vaw.mca.GuardWear

import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.RangedWeaponHelper
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.storage.ValueInput

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Ties a guard's shooting to the arrows it carries ([GuardArrows]) and wears its bow with each shot,
 * and ties its worn gear to the carried stacks once it is loaded ([GuardWear]).
 */
@Mixin(VillagerEntityMCA::class)
abstract class GuardGearMixin {
    /** The weapon is loaded from what the guard carries; null from GuardArrows leaves MCA's choice. */
    @Inject(
        method = ["getProjectile(Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/item/ItemStack;"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun vawLoadFromInventory(weapon: ItemStack, cir: CallbackInfoReturnable<ItemStack>) {
        GuardArrows.projectile(this as VillagerEntityMCA, weapon)?.let { cir.returnValue = it }
    }

    /** A guard out of arrows puts its bow away instead of shooting. */
    @Inject(method = ["performRangedAttack"], at = [At("HEAD")], cancellable = true)
    private fun vawPutAwayEmptyBow(target: LivingEntity, pull: Float, ci: CallbackInfo) {
        if (GuardArrows.outOfArrows(this as VillagerEntityMCA)) ci.cancel()
    }

    /** After the shot the arrow is spent, then the bow wears. */
    @Inject(method = ["performRangedAttack"], at = [At("TAIL")])
    private fun vawSpendArrow(target: LivingEntity, pull: Float, ci: CallbackInfo) {
        val guard = this as VillagerEntityMCA
        RangedWeaponHelper.getWeaponHoldingHand(guard)?.let { hand ->
            GuardArrows.projectile(guard, guard.getItemInHand(hand))?.let { GuardArrows.loosed(guard, it) }
        }
        GuardWear.shot(guard)
    }

    /** Loaded gear and inventory are separate stacks until they are tied together again. */
    @Inject(method = ["readAdditionalSaveData"], at = [At("TAIL")])
    private fun vawTieWornToCarried(input: ValueInput, ci: CallbackInfo) {
        GuardWear.loaded(this as VillagerEntityMCA)
    }
}
