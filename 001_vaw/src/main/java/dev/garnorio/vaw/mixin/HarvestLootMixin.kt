/*
 * Cancels LivingEntity.dropFromLootTable at its head whenever Butchery reports that it took the
 * loot. Otherwise the vanilla drop runs unchanged.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Butchery
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// Lets Butchery take an animal's death loot into the harvest in progress instead of onto the ground.
@Mixin(LivingEntity::class)
internal abstract class HarvestLootMixin {
    /**
     * Cancellable at HEAD, so a claimed harvest skips the whole vanilla body.
     */
    @Inject(method = ["dropFromLootTable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;Z)V"], at = [At("HEAD")], cancellable = true)
    private fun vawTakeHarvestLoot(level: ServerLevel, source: DamageSource, playerKilled: Boolean, ci: CallbackInfo) {
        // Passes the vanilla method's level, damage source and player-kill flag through unchanged.
        if (Butchery.takeDropsDirectly(this as LivingEntity, level, source, playerKilled)) ci.cancel()
    }
}
