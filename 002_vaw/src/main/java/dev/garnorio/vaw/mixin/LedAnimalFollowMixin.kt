/*
 * Hooks the end of PathfinderMob.closeRangeLeashBehaviour, so Transport gets the leashed mob and
 * its holder each time vanilla runs that behaviour.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Transport
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.PathfinderMob
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * After vanilla's close-range leash behaviour, lets `Transport` drive the led mob after its holder.
 */
@Mixin(PathfinderMob::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class LedAnimalFollowMixin {
    @Inject(method = ["closeRangeLeashBehaviour"], at = [At("TAIL")])
    private fun vawDriveWhileLed(
        leashHolder: Entity,
        ci: CallbackInfo,
    ) {
        if (Transport.idle()) return
        // Because this runs at the tail, driveAfter acts after vanilla's leash logic, and its
        // changes are the last made in this call.
        Transport.driveAfter(this as PathfinderMob, leashHolder)
    }
}
