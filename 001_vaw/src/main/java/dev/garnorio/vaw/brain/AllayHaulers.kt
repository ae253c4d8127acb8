/*
 * Drives allays as item haulers while the hauling mode is set to allays, keeping one small state
 * record per allay keyed by UUID. On each server AI step, onServerAiStep picks a trip through
 * decide when the allay has none or is idling at a Wait or Park target. fly then steers it through
 * the WALK_TARGET memory and, on arrival, runs collect or store. Fetch and Store trips last until
 * they arrive or stop making progress, and both end through stopFlying, which clears the trip so a
 * new decision follows. Source pending timers and each allay's skip list outlive single trips;
 * clear drops all state and forget drops one allay's.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.config.HaulingMode
import dev.garnorio.vaw.logic.hauling.Hauling
import dev.garnorio.vaw.logic.hauling.PendingSince
import dev.garnorio.vaw.logic.hauling.PendingSource
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.NoteBlocks
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.item.ItemStack
import java.util.UUID
import kotlin.math.min
import kotlin.math.sqrt

object AllayHaulers {
    /**
     * Trips compare equal when their kind and target match, which lets onServerAiStep tell a
     * repeated decision from a new one.
     */
    private sealed interface Trip {
        val target: BlockPos
        data class Fetch(override val target: BlockPos) : Trip
        data class Store(override val target: BlockPos) : Trip
        data class Wait(override val target: BlockPos) : Trip
        data class Park(override val target: BlockPos) : Trip
    }

    /**
     * Per-allay state; nextDecision, walkProgressAt and skipUntil values are level game times in
     * ticks.
     */
    private class Hauler {
        var trip: Trip? = null
        var nextDecision = 0L
        /**
         * Best distance to the current target seen so far, reset to MAX_VALUE whenever a new trip
         * starts.
         */
        var walkClosest = Double.MAX_VALUE
        var walkProgressAt = 0L
        /** Container we last collected from; deliveries look for storage starting from there. */
        var collectedAt: BlockPos? = null
        /**
         * Targets to ignore, mapped to the tick at which they may be tried again.
         */
        val skipUntil = HashMap<BlockPos, Long>()

        /**
         * A position with no entry counts as Long.MIN_VALUE, so it is never skipped.
         */
        fun skipped(pos: BlockPos, now: Long) = (skipUntil[pos] ?: Long.MIN_VALUE) > now
    }

    private val haulers = HashMap<UUID, Hauler>()
    private val pending = PendingSince()

    /**
     * 20 ticks, so an idle allay re-decides at most about once a second.
     */
    private const val DECISION_TICKS = 20L
    /**
     * Chests that failed to open or ran out of room are ignored for 200 ticks, about ten seconds.
     */
    private const val FULL_RETRY_TICKS = 200L

    fun clear() {
        haulers.clear()
        pending.clear()
    }

    fun forget(allay: Allay) {
        haulers.remove(allay.uuid)
    }

    /**
     * Allays that have a liked player are left out, so only unbonded allays are turned into
     * haulers.
     */
    fun isHauler(allay: Allay): Boolean =
        CoreConfig.get(CoreConfig.HAULING_MODE) == HaulingMode.ALLAYS &&
            allay.isAlive &&
            !allay.brain.hasMemoryValue(MemoryModuleType.LIKED_PLAYER)

    fun onServerAiStep(allay: Allay, level: ServerLevel) {
        if (!isHauler(allay)) {
            haulers.remove(allay.uuid)?.let { stopFlying(allay, it) }
            return
        }

        // Erased on every step so a liked note block cannot pull the allay away from its hauling
        // trip.
        allay.brain.eraseMemory(MemoryModuleType.LIKED_NOTEBLOCK_POSITION)

        val hauler = haulers.getOrPut(allay.uuid) { Hauler() }
        val now = level.gameTime
        val trip = hauler.trip

        // Fetch and Store trips are never re-decided here; they only end through fly.
        val decide = trip == null ||
            ((trip is Trip.Park || trip is Trip.Wait) && now >= hauler.nextDecision)
        if (decide) {
            // Throttles the case where there is no trip, so decide runs at most once per
            // DECISION_TICKS.
            if (now < hauler.nextDecision) return
            hauler.nextDecision = now + DECISION_TICKS
            val next = decide(allay, level, hauler, now)
            // Re-picking the same Park or Wait target keeps the stall tracking, so standing still
            // there is not treated as a new walk.
            if (next != trip) {
                hauler.trip = next
                hauler.walkClosest = Double.MAX_VALUE
                hauler.walkProgressAt = now
            }
        }

        hauler.trip?.let { fly(allay, level, hauler, it, now) }
    }

    /** Items picked up land in the pocket; with an empty hand, the first one moves back to the hand so it gets routed. */
    private fun decide(allay: Allay, level: ServerLevel, hauler: Hauler, now: Long): Trip? {
        val pocket = allay.inventory
        // Only when the hand is empty is the first non-empty pocket slot moved into it, and
        // collectedAt is cleared because that item was picked up rather than taken from a
        // container.
        val slot = (0 until pocket.containerSize).firstOrNull { !pocket.getItem(it).isEmpty }
        if (allay.mainHandItem.isEmpty && slot != null) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, pocket.removeItemNoUpdate(slot))
            hauler.collectedAt = null // not collected from a container
        }

        val cargo = allay.mainHandItem
        if (!cargo.isEmpty) {
            // Look for storage near where this cargo came from.
            val from = hauler.collectedAt ?: allay.blockPosition()
            // Chests in the skip list are excluded, so a chest that was just full or closed is not
            // chosen again until its cooldown passes.
            val chest = Haulers.storageFor(level, from, listOf(cargo), { hauler.skipped(it, now) }, now)
            if (chest != null) return Trip.Store(chest)
            // No room anywhere: wait at the nearest storage station.
            val site = Stations.storage(
                level, from, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), now,
            ).minByOrNull { it.distSqr(from) }
            return site?.let { Trip.Wait(it) }
        }

        // Fetching is only considered with an empty hand, so collect never overwrites existing
        // cargo.
        source(allay, level, hauler, now)?.let { return Trip.Fetch(it) }

        // Nothing to do: park at the nearest note block.
        return NoteBlocks.nearest(level, allay.blockPosition(), PARKING_RANGE)?.let { Trip.Park(it) }
    }

    /** Picks the next pending haul source that isn't claimed by another hauler and has somewhere to store its items. */
    private fun source(allay: Allay, level: ServerLevel, hauler: Hauler, now: Long): BlockPos? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
        // Sources already targeted by other haulers' Fetch trips. This allay's own trip is never a
        // Fetch when decide runs.
        val claimed = haulers.values.mapNotNull { (it.trip as? Trip.Fetch)?.target }
            .mapNotNull { it.toPos() }.toSet()
        val working = Haulers.workingHours(level, allay.position())
        val waiting = Stations.haulSources(level, allay.blockPosition(), range, now).mapNotNull { source ->
            val container = Containers.at(level, source) ?: return@mapNotNull null
            val haulable = Containers.haulable(container, working)
            // The pending timer is updated before the skip check, so skipped sources still keep
            // their waiting time.
            val since = pending.observe(source.toPos(), haulable.isNotEmpty(), now) ?: return@mapNotNull null
            if (hauler.skipped(source, now)) return@mapNotNull null
            val stacks = (0 until container.containerSize).map { container.getItem(it) }
                .filter { !it.isEmpty && it.item in haulable }
            // A source is dropped when no storage can take its haulable stacks, so the allay never
            // fetches cargo it cannot deliver.
            if (Haulers.storageFor(level, source, stacks, { hauler.skipped(it, now) }, now) == null) return@mapNotNull null
            PendingSource(source.toPos(), since, sqrt(source.distSqr(allay.blockPosition())), Containers.isFull(container))
        }
        return Hauling.next(waiting, claimed)?.pos?.toBlockPos()
    }

    private fun fly(allay: Allay, level: ServerLevel, hauler: Hauler, trip: Trip, now: Long) {
        val distance = sqrt(trip.target.distToCenterSqr(allay.position()))

        // Within REACH, 2 blocks of the target's centre, the trip counts as arrived.
        if (distance <= REACH) {
            when (trip) {
                is Trip.Fetch -> collect(allay, level, hauler, trip.target)
                is Trip.Store -> store(allay, level, hauler, trip.target, now)
                is Trip.Wait, is Trip.Park -> return // done — stand by
            }
            stopFlying(allay, hauler)
            // Setting nextDecision to now lets the very next step pick a new trip without waiting.
            hauler.nextDecision = now
            return
        }

        // No measurable progress for too long means the target is unreachable.
        if (distance < hauler.walkClosest - WALK_PROGRESS) {
            hauler.walkClosest = distance
            hauler.walkProgressAt = now
        }
        // After the timeout without progress, the target goes into the skip list for the cooldown
        // and the trip ends.
        if (now - hauler.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            hauler.skipUntil[trip.target] = now + CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS)
            stopFlying(allay, hauler)
            return
        }

        val walking = allay.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        // WALK_TARGET is rewritten only when it is missing or points elsewhere, so pathing is not
        // restarted on every tick.
        val retarget = walking == null || walking.target.currentBlockPosition() != trip.target
        if (retarget) {
            allay.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(trip.target, FLY_SPEED, 1))
        }
    }

    private fun collect(allay: Allay, level: ServerLevel, hauler: Hauler, source: BlockPos) {
        val container = ContainerUse.opened(level, source, allay) ?: return
        val working = Haulers.workingHours(level, allay.position())
        val haulable = Containers.haulable(container, working)
        val stacks = (0 until container.containerSize).map { container.getItem(it) }
        val first = stacks.firstOrNull { !it.isEmpty && it.item in haulable } ?: return

        val kind = first.copy()
        // A zero-count copy keeps the item's components while the loop fills it from every
        // matching slot, up to one full stack.
        val cargo = first.copyWithCount(0)
        val room = first.maxStackSize
        for (slot in 0 until container.containerSize) {
            val stack = container.getItem(slot)
            if (ItemStack.isSameItemSameComponents(stack, kind)) {
                // With a max stack size of 64 and matching slots holding 40 and 30, the loop takes
                // 40 and then 24, leaving 6; any later match gives take 0 and ends the loop.
                val take = min(stack.count, room - cargo.count)
                if (take <= 0) break
                stack.shrink(take)
                cargo.grow(take)
            }
        }
        container.setChanged()
        allay.setItemInHand(InteractionHand.MAIN_HAND, cargo)

        hauler.collectedAt = source
        // Nothing worth hauling is left: restart the source's pending timer now
        if (!Containers.worthHauling(container, working)) {
            pending.observe(source.toPos(), false, level.gameTime)
        }
    }

    private fun store(allay: Allay, level: ServerLevel, hauler: Hauler, chest: BlockPos, now: Long) {
        val container = ContainerUse.opened(level, chest, allay)
        if (container == null) {
            // A chest that cannot be opened is skipped for FULL_RETRY_TICKS, as a full one is.
            hauler.skipUntil[chest] = now + FULL_RETRY_TICKS
            return
        }

        val carried = allay.mainHandItem.count
        val remainder = Containers.insert(container, allay.mainHandItem.copy())
        allay.setItemInHand(InteractionHand.MAIN_HAND, remainder)
        // The advancement is awarded whenever at least one item went in, even if some were left
        // over.
        if (remainder.count < carried) VillageAdvancements.award(level, VillageAdvancement.HEAVY_LIFTING)

        if (remainder.isEmpty) {
            hauler.collectedAt = null // delivered
        } else {
            // Leftover cargo stays in the hand and this chest is skipped, so the next decision
            // looks for other storage.
            hauler.skipUntil[chest] = now + FULL_RETRY_TICKS
        }
    }

    private fun stopFlying(allay: Allay, hauler: Hauler) {
        // WALK_TARGET is only erased when a trip was active, so an allay with no trip keeps any
        // walk target it already has.
        if (hauler.trip != null) allay.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        hauler.trip = null
    }

    private const val FLY_SPEED = 1.75F
    /**
     * Minimum distance gain, in blocks, that counts as progress toward a target.
     */
    private const val WALK_PROGRESS = 1.0
    private const val REACH = 2.0
    private const val PARKING_RANGE = 32
}
