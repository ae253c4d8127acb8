package dev.garnorio.vaw.mca

import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** What guards say about their kit. */
object McaSpeech {
    /** How far, in blocks, players hear a guard. */
    private const val HEARING = 16.0

    /** What each guard last said it lacks. */
    private val lacking = ConcurrentHashMap<UUID, List<GuardNeeds.Piece>>()

    /**
     * Told what a guard could not get, an empty list once it lacks nothing. The players around
     * hear each piece newly missing once, not on every check.
     */
    fun onGearChanged(guard: VillagerEntityMCA, pieces: List<GuardNeeds.Piece>) {
        val before = if (pieces.isEmpty()) lacking.remove(guard.uuid) else lacking.put(guard.uuid, pieces)
        val level = guard.level() as? ServerLevel ?: return
        for (piece in pieces - before.orEmpty().toSet()) {
            val line = Component.translatableWithFallback(
                "vaw_mca.gear.missing", "I need %s.", Component.translatableWithFallback(piece.key, piece.fallback),
            )
            for (player in level.players()) {
                if (player.distanceToSqr(guard) <= HEARING * HEARING) {
                    player.sendSystemMessage(line)
                }
            }
        }
    }
}
