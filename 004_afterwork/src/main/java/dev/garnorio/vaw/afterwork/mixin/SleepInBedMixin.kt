package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.behavior.SleepInBed
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Two holds on lying down, for the one who should still be awake.
 *
 * [AfterWorkHooks.staysUp] is asked before vanilla's own checks; [AfterWorkHooks.bedsideWaits]
 * only once vanilla would let the villager lie down. [AfterWorkHooks.onLieDown] hears of it
 * once the villager does.
 */
@Mixin(SleepInBed::class)
internal abstract class SleepInBedMixin {
    /**
     * At HEAD, a true from staysUp skips vanilla's checks entirely and refuses to start sleeping.
     */
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawStaysUp(level: ServerLevel, body: LivingEntity, cir: CallbackInfoReturnable<Boolean>) {
        if (AfterWorkHooks.staysUp(level, body)) cir.returnValue = false
    }

    /**
     * At RETURN, bedsideWaits is asked only when vanilla already said yes, so it can veto but
     * never allow.
     */
    @Inject(method = ["checkExtraStartConditions"], at = [At("RETURN")], cancellable = true)
    private fun vawBedsideLight(level: ServerLevel, body: LivingEntity, cir: CallbackInfoReturnable<Boolean>) {
        if (cir.returnValue && AfterWorkHooks.bedsideWaits(level, body)) cir.returnValue = false
    }

    /**
     * At the TAIL of start, so onLieDown runs after vanilla's start body has finished.
     */
    @Inject(method = ["start"], at = [At("TAIL")])
    private fun vawOnLieDown(level: ServerLevel, body: LivingEntity, timestamp: Long, ci: CallbackInfo) {
        AfterWorkHooks.onLieDown(body)
    }
}
