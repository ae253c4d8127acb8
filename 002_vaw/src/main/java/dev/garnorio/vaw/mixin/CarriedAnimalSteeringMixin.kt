/*
 * Checks Transport.maySteer at the head of Entity.canControlVehicle and forces false when it
 * refuses. When it allows, vanilla's answer stands.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Transport
import net.minecraft.world.entity.Entity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Stops an entity that `Transport` forbids from steering from controlling the vehicle it rides.
 */
@Mixin(Entity::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class CarriedAnimalSteeringMixin {
    @Inject(method = ["canControlVehicle"], at = [At("HEAD")], cancellable = true)
    private fun vawCarriedAnimalNeverSteers(ci: CallbackInfoReturnable<Boolean>) {
        if (!Transport.maySteer(this as Entity)) {
            // Setting the return value on the cancellable callback ends canControlVehicle here, so
            // vanilla's own checks are skipped.
            ci.returnValue = false
        }
    }
}
