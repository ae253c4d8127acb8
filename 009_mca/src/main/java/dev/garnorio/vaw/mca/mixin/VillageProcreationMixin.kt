/*
 * Each call to `VillageProcreationManager.procreate` first checks
 * `McaBreeding.procreatesPerMinute()`. If that returns false, the call is cancelled before any of
 * MCA's procreation code runs.
 */
package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.McaBreeding

import net.conczin.mca.server.world.data.villageComponents.VillageProcreationManager
import net.minecraft.server.level.ServerLevel

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Skips MCA's `procreate` pass unless [McaBreeding] says villages procreate per minute. */
@Mixin(VillageProcreationManager::class)
abstract class VillageProcreationMixin {
    @Inject(method = ["procreate"], at = [At("HEAD")], cancellable = true)
    private fun vawOnlyAtBedtime(level: ServerLevel, ci: CallbackInfo) {
        // The check is made on every call, so changing what `procreatesPerMinute` returns takes
        // effect on the next pass.
        if (!McaBreeding.procreatesPerMinute()) ci.cancel()
    }
}
