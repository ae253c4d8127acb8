package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Transport
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.phys.Vec3
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Teaches vanilla where a carried passenger sits on its carrier, for any carrier at all.
 * A passenger that is not held is left alone.
 */
@Mixin(Entity::class)
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER")
abstract class CarriedAnimalSeatMixin {
    /**
     * RETURN, so vanilla's attachment point is computed first and handed on as the fallback.
     */
    @Inject(method = ["getPassengerAttachmentPoint"], at = [At("RETURN")], cancellable = true)
    private fun vawSeatCarriedAnimal(
        passenger: Entity,
        dimensions: EntityDimensions,
        scale: Float,
        ci: CallbackInfoReturnable<Vec3>,
    ) {
        // The idle() check comes first so the common case costs one call; only held passengers are
        // reseated.
        if (!Transport.idle() && Transport.holds(passenger)) {
            // Here this is the carrier; vanilla's value is passed in for Transport to adjust.
            ci.returnValue = Transport.carriedSeat(this as Entity, passenger, dimensions, scale, ci.returnValue)
        }
    }
}
