package dev.garnorio.vaw.world

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import java.util.HashMap
import java.util.UUID

/**
 * The villagers' ledger of animals: which are marked for culling by a butcher and which are
 * claimed by a shepherd. Kept in memory only.
 */
object AnimalMarks {
    /** The animal to the butcher who marked it; a butcher holds one mark at a time. */
    private val cullMarks = HashMap<UUID, UUID>()

    /** The animal to the shepherd who claimed it. */
    private val shepherdClaims = HashMap<UUID, UUID>()

    /**
     * Dropping the butcher's earlier mark first keeps one mark per butcher. Another butcher's mark
     * on this animal is overwritten.
     */
    fun markForCull(animal: LivingEntity, butcher: Villager) {
        releaseCullMarks(butcher.uuid)

        cullMarks[animal.uuid] = butcher.uuid
    }

    fun releaseCullMark(animal: LivingEntity, villager: Villager) {
        // Removes the mark only if this villager holds it.
        if (cullMarks[animal.uuid] == villager.uuid) cullMarks.remove(animal.uuid)
    }

    fun releaseCullMarks(villager: UUID) {
        // Removes through the values view, so every entry this villager holds goes.
        cullMarks.values.removeAll { it == villager }
    }

    fun markedForCull(animal: LivingEntity) = animal.uuid in cullMarks
    fun markedBy(animal: LivingEntity) = cullMarks[animal.uuid]

    fun clearCullMark(animal: LivingEntity) {
        // Removes the mark whoever holds it.
        cullMarks.remove(animal.uuid)
    }

    /** Whether any shepherd has claimed this animal. */
    fun claimedByShepherd(animal: LivingEntity) = animal.uuid in shepherdClaims

    /**
     * Animal ids as strings.
     */
    fun shepherdClaims(shepherd: Villager): Set<String> = shepherdClaims
        .filterValues { it == shepherd.uuid }
        .keys
        .map { it.toString() }
        .toSet()

    /** What any other shepherd holds. */
    fun shepherdClaimsByOthers(shepherd: Villager): Set<String> = shepherdClaims
        .filterValues { it != shepherd.uuid }
        .keys
        .map { it.toString() }
        .toSet()

    fun setShepherdClaims(shepherd: Villager, claims: Set<String>) {
        // Replaces the whole set. Listed animals held by other shepherds pass to this one. A
        // malformed id makes UUID.fromString throw after the old claims are already gone.
        releaseShepherdClaims(shepherd.uuid)
        claims.forEach { shepherdClaims[UUID.fromString(it)] = shepherd.uuid }
    }

    /** Only what [shepherd] held. */
    private fun releaseShepherdClaims(shepherd: UUID) {
        shepherdClaims.values.removeAll { it == shepherd }
    }

    /** Drops every mark and claim the villager held. */
    fun forget(villager: UUID) {
        releaseCullMarks(villager)
        releaseShepherdClaims(villager)
    }

    /** Drops all marks and claims. */
    fun clear() {
        cullMarks.clear()
        shepherdClaims.clear()
    }
}
