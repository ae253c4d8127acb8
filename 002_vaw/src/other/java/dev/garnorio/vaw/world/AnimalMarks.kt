/*
 * Holds two in-memory maps from animal UUID to villager UUID, one for butcher cull marks and one
 * for shepherd claims. Because animals are the keys, each animal has at most one marking butcher
 * and one claiming shepherd. Claim sets go in and out as UUID strings.
 */
package dev.garnorio.vaw.world

import java.util.UUID

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Butcher cull marks and shepherd claims on animals, keyed by UUID.
 */
object AnimalMarks {
    private val cullMarks = HashMap<UUID, UUID>()
    private val shepherdClaims = HashMap<UUID, UUID>()

    fun markForCull(
        animal: LivingEntity,
        butcher: Villager,
    ) {
        cullMarks[animal.uuid] = butcher.uuid
    }

    fun markedForCull(animal: LivingEntity): Boolean = animal.uuid in cullMarks

    fun markedBy(animal: LivingEntity): UUID? = cullMarks[animal.uuid]

    fun clearCullMark(animal: LivingEntity) {
        cullMarks.remove(animal.uuid)
    }

    fun claimedByShepherd(animal: LivingEntity): Boolean = animal.uuid in shepherdClaims

    fun shepherdClaims(shepherd: Villager): Set<String> =
        shepherdClaims
            .filterValues { it == shepherd.uuid }
            .keys
            .map { it.toString() }
            .toSet()

    /** Animals claimed by any other shepherd. */
    fun shepherdClaimsByOthers(shepherd: Villager): Set<String> =
        shepherdClaims
            .filterValues { it != shepherd.uuid }
            .keys
            .map { it.toString() }
            .toSet()

    fun setShepherdClaims(
        shepherd: Villager,
        claims: Set<String>,
    ) {
        // Replaces the whole claim set. A listed animal that another shepherd claims is taken
        // over, because its key is overwritten.
        shepherdClaims.values.removeIf { it == shepherd.uuid }
        // A malformed id makes UUID.fromString throw after the old claims were already removed.
        for (id in claims) shepherdClaims[UUID.fromString(id)] = shepherd.uuid
    }

    /**
     * Takes a villager UUID and drops every mark and claim that villager holds.
     */
    fun forget(villager: UUID) {
        cullMarks.values.removeIf { it == villager }
        shepherdClaims.values.removeIf { it == villager }
    }

    fun clear() {
        cullMarks.clear()
        shepherdClaims.clear()
    }
}
