package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.ModTiming
import dev.garnorio.vaw.world.Transport
import net.minecraft.world.entity.LivingEntity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Keeps an entity under escort from being seen as an enemy.
 *
 * This only ever *adds* protection; an entity is never newly allowed to be targeted.
 */
@Mixin(LivingEntity::class)
abstract class EscortedAnimalTargetMixin {
    @Inject(method = ["canBeSeenAsEnemy"], at = [At("HEAD")], cancellable = true)
    private fun vawEscortedAnimalIsNoTarget(ci: CallbackInfoReturnable<Boolean>) {
        // Bails out before timing or lookup whenever Transport has nothing in hand.
        if (Transport.idle()) return
        val started = ModTiming.start()
        // Only ever sets false; an entity not under escort keeps vanilla's answer.
        if (Transport.underEscort(this as LivingEntity)) ci.returnValue = false
        // Reached on every path after start, so each start is paired with a stop.
        ModTiming.stop(started)
    }
}
