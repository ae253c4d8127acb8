/*
 * Sends short particle bursts above a villager's eyes through the server level: a spread of happy
 * particles for confirm and a single angry particle for angry.
 */
package dev.garnorio.vaw.signal

import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/** Transient event signals. */
object Signals {
    fun confirm(
        level: ServerLevel,
        villager: Villager,
    ) {
        // Eight particles, spread 0.35 horizontally and 0.3 vertically, with speed 0.
        level.sendParticles(
            ParticleTypes.HAPPY_VILLAGER,
            villager.x,
            villager.eyeY + 0.4,
            villager.z,
            8,
            0.35,
            0.3,
            0.35,
            0.0,
        )
    }

    fun angry(
        level: ServerLevel,
        villager: Villager,
    ) {
        // One particle with a tight 0.1 spread, a little higher than the confirm burst.
        level.sendParticles(
            ParticleTypes.ANGRY_VILLAGER,
            villager.x,
            villager.eyeY + 0.5,
            villager.z,
            1,
            0.1,
            0.1,
            0.1,
            0.0,
        )
    }
}
