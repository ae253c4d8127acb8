package dev.garnorio.vaw.logic.hauling

import dev.garnorio.vaw.logic.binding.BoundChest
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.world.Pos
import kotlin.random.Random

object Hauling {

    fun sources(container: Pos?, chests: List<BoundChest>): List<Pos> {
        // Any terminal chest among the bound chests disables hauling from every source, the
        // container included.
        if (chests.any { it.role == ChestRole.TERMINAL }) return emptyList()
        // The container comes first, then buffer chests in list order; a null container is left
        // out.
        return listOfNotNull(container) + chests.filter { it.role == ChestRole.BUFFER }.map { it.pos }
    }

    //Taken when there is no free slot, outside working hours, or once a full stack is waiting.
    fun takes(waiting: Waiting, hasFreeSlot: Boolean, workingHours: Boolean): Boolean {
        return !hasFreeSlot || !workingHours || waiting.count >= waiting.stackSize
    }

    //Worth hauling as soon as any waiting entry would be taken.
    fun worthHauling(waiting: List<Waiting>, hasFreeSlot: Boolean, workingHours: Boolean): Boolean {
        return waiting.any { takes(it, hasFreeSlot, workingHours) }
    }

    //Unclaimed sources only. A full source goes first, the longest-waiting one, then the nearest, then by position; without a full one, pick an open source at random.
    fun next(pending: List<PendingSource>, claimed: Set<Pos>, random: Random = Random.Default): PendingSource? {
        val open = pending.filter { it.pos !in claimed }
        val full = open.filter { it.full }.minWithOrNull(compareBy({ it.since }, { it.distance }, { it.pos }))
        if (full != null) return full
        // Reached only when no open source is full; returning here keeps nextInt from being called
        // with zero, which throws.
        if (open.isEmpty()) return null
        return open[random.nextInt(open.size)]
    }
}
