/*
 * Hooks the tail of HurtBySensor.doTick, so Pricks reads the body only after vanilla's sensor
 * logic for that tick has run.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.Pricks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.sensing.HurtBySensor
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hands each body to [Pricks] once `HurtBySensor.doTick` has sensed it.
 */
@Mixin(HurtBySensor::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class HurtPanicMixin {
    @Inject(method = ["doTick"], at = [At("TAIL")])
    private fun vawAfterHurtSensed(
        level: ServerLevel,
        body: LivingEntity,
        ci: CallbackInfo,
    ) {
        // Called unconditionally, whether or not the body was hurt. Only the body is passed on,
        // not the level.
        Pricks.sensed(body)
    }
}
