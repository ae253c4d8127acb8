package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.config.HaulingMode
import dev.garnorio.vaw.logic.deposit.DepositResolver
import dev.garnorio.vaw.logic.deposit.DepositTarget
import dev.garnorio.vaw.logic.deposit.StationStorage
import dev.garnorio.vaw.logic.deposit.StorageCandidate
import dev.garnorio.vaw.logic.hauling.Hauling
import dev.garnorio.vaw.logic.hauling.PendingSince
import dev.garnorio.vaw.logic.hauling.PendingSource
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.Standing
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.sqrt

/**
 * Unemployed and nitwit villagers carry haulable items from haul sources to
 * storage themselves — the "villagers" hauling mode.
 *
 * The walking is done through [WalkTarget] memories; [ContainerUse] opens the
 * containers at either end.
 */
object Haulers {

    /**
     * A hauler has at most one trip. target is where it walks and what arrival is measured
     * against.
     */
    private sealed interface Trip {
        val target: BlockPos

        /** Walking to [target]; collected when we get there. */
        data class Fetch(override val target: BlockPos) : Trip

        /** Walking to storage at [target]; [from] is where the cargo was collected. */
        data class Store(override val target: BlockPos, val from: BlockPos) : Trip
    }

    /**
     * Hauling state for one villager. It lives as long as the villager keeps hauling.
     */
    private class Hauler {
        var trip: Trip? = null
        /**
         * Game tick before which an idle hauler doesn't look for a new trip.
         */
        var nextDecision: Long = 0
        var walkClosest: Double = Double.MAX_VALUE
        /**
         * Game tick at which walkClosest last improved.
         */
        var walkProgressAt: Long = 0

        /** Where we picked up what we're carrying — storage goes near it. */
        var collectedAt: BlockPos? = null

        /** Storage to pass over until the given tick. */
        val skipUntil = HashMap<BlockPos, Long>()

        /** Targets found unreachable. */
        val unreachable = Unreachable()

        /**
         * skipUntil defaults to Long.MIN_VALUE, so a chest never skipped is never passed over on
         * that account.
         */
        fun skipped(level: ServerLevel, pos: BlockPos, now: Long): Boolean =
            (skipUntil[pos] ?: Long.MIN_VALUE) > now || unreachable.isOff(level, pos)
    }

    /**
     * Per-villager state, held in memory only and keyed by UUID. Entries leave through forget,
     * clear, or losing hauler status.
     */
    private val haulers = HashMap<UUID, Hauler>()

    /** Since when each haul source has had something haulable waiting. */
    private val cargoSince = PendingSince()

    /** Activities during which a villager doesn't haul. */
    private val QUIET = listOf(
        Activity.REST, Activity.PANIC, Activity.HIDE, Activity.PRE_RAID, Activity.RAID,
    )

    /**
     * An idle hauler decides at most once a second.
     */
    private const val DECISION_TICKS = 20L

    /** How many sources are checked for reachability per decision. */
    const val PATH_CHECKS = 2

    /** Back-off when no storage takes the cargo or a chest is full: ten seconds. */
    private const val FULL_RETRY_TICKS = 10 * 20L

    /** Walking speed on hauling trips. */
    private const val WALK_SPEED = 0.5f

    /** How much closer a hauler must get to its target for it to count as progress. */
    private const val WALK_PROGRESS = 1.0
    /**
     * Blocks from the target's centre that count as arrived.
     */
    private const val REACH = 3.0

    /** Drops all hauler state. */
    fun clear() {
        haulers.clear()
        cargoSince.clear()
    }

    /** Call when [villager] is going away. */
    fun forget(villager: Villager) {
        haulers.remove(villager.uuid)
    }

    /** Restarts the stall timer, so waiting here isn't counted as lost ground. */
    fun yieldTo(villager: Villager, level: ServerLevel) {
        val hauler = haulers[villager.uuid] ?: return
        // Also used at trip start.
        hauler.walkClosest = Double.MAX_VALUE
        hauler.walkProgressAt = level.gameTime
    }

    /** Where [villager] is going, if on a trip. */
    fun target(villager: Villager): BlockPos? = haulers[villager.uuid]?.trip?.target

    /** Whether [villager] hauls items itself in the current hauling mode. */
    fun hauls(villager: Villager): Boolean =
        CoreConfig[CoreConfig.HAULING_MODE] == HaulingMode.VILLAGERS && isHauler(villager)

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        // Dropped whenever the mode changes or the villager stops qualifying. A later return
        // starts with no skips or unreachable marks.
        if (!hauls(villager)) {
            // No longer hauling — drop any walk in progress.
            haulers.remove(villager.uuid)?.let { stopWalking(villager, it) }
            return
        }
        val hauler = haulers.getOrPut(villager.uuid) { Hauler() }
        val now = level.gameTime

        if (!awake(villager)) {
            // A fetch is dropped; a store trip is kept so the cargo still gets home.
            if (hauler.trip is Trip.Fetch) stopWalking(villager, hauler)
            // Time spent asleep or hiding doesn't count against a kept store trip.
            yieldTo(villager, level)
            return
        }

        val trip = hauler.trip
        if (trip == null) {
            if (now >= hauler.nextDecision) {
                hauler.nextDecision = now + DECISION_TICKS
                hauler.trip = decide(villager, level, hauler, now)
                // A new trip starts its stall timer fresh. MAX_VALUE makes the first measured
                // distance count as progress.
                hauler.walkClosest = Double.MAX_VALUE
                hauler.walkProgressAt = now
            }
            return
        }

        continueTrip(villager, level, hauler, trip, now)
    }

    // -------------------------------------------------------------------------
    // Deciding
    // -------------------------------------------------------------------------

    private fun isHauler(villager: Villager): Boolean {
        // Babies never haul, whatever their profession.
        if (villager.isBaby) return false
        val profession = villager.villagerData.profession()
        return profession.`is`(VillagerProfession.NONE) || profession.`is`(VillagerProfession.NITWIT)
    }

    /** Not asleep and not in a quiet activity. */
    private fun awake(villager: Villager): Boolean {
        if (villager.isSleeping) return false
        return QUIET.none { villager.brain.isActive(it) }
    }

    private fun decide(villager: Villager, level: ServerLevel, hauler: Hauler, now: Long): Trip? {
        val cargo = carried(villager)
        if (cargo.isNotEmpty()) {
            // collectedAt is null only when the cargo's pickup point is unknown; storage is then
            // searched around where the villager stands.
            val from = hauler.collectedAt ?: villager.blockPosition()
            val chest = reachableStorage(villager, level, from, cargo, hauler, now)
                ?.let { Trip.Store(it, from) }
            // With no storage chosen, idle decisions back off for FULL_RETRY_TICKS rather than
            // DECISION_TICKS.
            if (chest == null) hauler.nextDecision = now + FULL_RETRY_TICKS
            return chest
        }

        // No free slot to carry anything in.
        if (villager.inventory.items.none { it.isEmpty }) return null

        val range = CoreConfig[CoreConfig.DEPOSIT_RANGE].toInt()
        // Sources other haulers are already fetching from.
        val claimed = haulers.values.mapNotNull { (it.trip as? Trip.Fetch)?.target?.toPos() }.toSet()
        // What counts as haulable depends on whether it's working hours.
        val working = workingHours(level, villager.position())

        val waiting = Stations.haulSources(level, villager.blockPosition(), range, now).mapNotNull { pos ->
            val container = Containers.at(level, pos) ?: return@mapNotNull null
            val haulable = Containers.haulable(container, working)
            // Every source's state is recorded, even with nothing to haul, before any is skipped.
            val since = cargoSince.observe(pos.toPos(), haulable.isNotEmpty(), now) ?: return@mapNotNull null
            if (hauler.skipped(level, pos, now)) return@mapNotNull null
            val cargo = stacks(container).filter { it.item in haulable }
            storageFor(level, pos, cargo, { hauler.skipped(level, it, now) }, now) ?: return@mapNotNull null
            PendingSource(pos.toPos(), since, sqrt(pos.distSqr(villager.blockPosition())), Containers.isFull(container))
        }.toMutableList()

        // Unreachable sources are marked and the next one is tried.
        repeat(PATH_CHECKS) {
            // Null when no waiting source is left; the hauler then stays idle until its next
            // decision.
            val source = Hauling.next(waiting, claimed) ?: return null
            val pos = source.pos.toBlockPos()
            when (Reach.check(villager, pos)) {
                true -> return Trip.Fetch(pos)
                false -> {
                    hauler.unreachable.mark(level, pos)
                    waiting.remove(source)
                }
                null -> return null // reachability not known yet
            }
        }
        return null
    }

    /**
     * Storage near [from] with room for some of [cargo] that [villager] can
     * reach, or null.
     */
    private fun reachableStorage(
        villager: Villager,
        level: ServerLevel,
        from: BlockPos,
        cargo: List<net.minecraft.world.item.ItemStack>,
        hauler: Hauler,
        now: Long,
    ): BlockPos? {
        // Two reachability probes — one unreachable closest chest must not starve every farther one.
        repeat(2) {
            // After a mark, skipped() is true for that chest, so the second query returns the
            // next-ranked one.
            val chest = storageFor(level, from, cargo, { hauler.skipped(level, it, now) }, now) ?: return null
            when (Reach.check(villager, chest)) {
                true -> return chest
                false -> hauler.unreachable.mark(level, chest)
                null -> return null // reachability not known yet
            }
        }
        return null
    }

    /**
     * The storage to bring [stacks] to from [from], as ranked by
     * [DepositResolver], or null if there is none.
     */
    internal fun storageFor(
        level: ServerLevel,
        from: BlockPos,
        stacks: List<net.minecraft.world.item.ItemStack>,
        skipped: (BlockPos) -> Boolean,
        now: Long,
    ): BlockPos? {
        val range = CoreConfig[CoreConfig.DEPOSIT_RANGE].toInt()

        val candidates = Stations.storage(level, from, range, now).map { pos ->
            val container = Containers.at(level, pos)
            StorageCandidate(
                pos.toPos(),
                sqrt(pos.distSqr(from)),
                container != null && stacks.any { Containers.hasRoomFor(container, it) },
                skipped(pos),
            )
        }
        // The station passed in has no storage of its own, so the result comes from the
        // candidates.
        val target = DepositResolver.walkTarget(StationStorage(emptyList(), false, null), candidates, range)
        return (target as? DepositTarget.Storage)?.pos?.toBlockPos()
    }

    // -------------------------------------------------------------------------
    // Walking
    // -------------------------------------------------------------------------

    private fun continueTrip(villager: Villager, level: ServerLevel, hauler: Hauler, trip: Trip, now: Long) {
        // Arrival is within REACH blocks of the target block's centre, not on it.
        if (sqrt(trip.target.distToCenterSqr(villager.position())) <= REACH) {
            stopWalking(villager, hauler)
            // The hauler decides its next trip on the next step, not DECISION_TICKS later.
            hauler.nextDecision = now // decide the next trip right away
            when (trip) {
                is Trip.Fetch -> collect(villager, level, hauler, trip.target)
                is Trip.Store -> store(villager, level, hauler, trip.target, now)
            }
            return
        }

        // No real progress toward the target within the timeout: it's unreachable.
        val distance = sqrt(trip.target.distToCenterSqr(villager.position()))
        // Progress means closing in by more than WALK_PROGRESS. From a best of 10.0, reaching 9.5
        // doesn't reset the timer, but 8.9 does.
        if (distance < hauler.walkClosest - WALK_PROGRESS) {
            hauler.walkClosest = distance
            hauler.walkProgressAt = now
        }
        // Marked unreachable once the time since the last progress exceeds the configured timeout,
        // even if the villager is still moving.
        if (now - hauler.walkProgressAt > CoreConfig[CoreConfig.UNREACHABLE_TIMEOUT_TICKS].toInt()) {
            hauler.unreachable.mark(level, trip.target)
            stopWalking(villager, hauler)
            return
        }

        // Only set the walk target when it changes, so the path isn't rebuilt every tick.
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        val walk = Standing.walkTarget(level, trip.target, villager, WALK_SPEED)
        // Compared by block position, since a fresh WalkTarget is built every tick.
        if (current == null || current.target.currentBlockPosition() != walk.target.currentBlockPosition()) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, walk)
        }
    }

    /** Takes the haulable items from the container at [source] into the villager's inventory. */
    private fun collect(villager: Villager, level: ServerLevel, hauler: Hauler, source: BlockPos) {
        val container = ContainerUse.opened(level, source, villager) ?: return
        val inventory = villager.inventory
        val working = workingHours(level, villager.position())
        val haulable = Containers.haulable(container, working)
        for (slot in 0 until container.containerSize) {
            val stack = container.getItem(slot)
            if (stack.isEmpty || stack.item !in haulable) continue
            // addItem is given a copy and returns the remainder, which then replaces the slot. A
            // 64-stack with room for 40 leaves 24 behind, and 40 are recorded as cargo.
            val left = inventory.addItem(stack.copy())
            val taken = stack.count - left.count
            if (taken == 0) continue
            Cargo.add(villager, stack.item, taken)
            container.setItem(slot, left)
        }
        container.setChanged()
        // Only set while something is carried, so the next storage search starts from this source.
        if (Cargo.any(villager)) hauler.collectedAt = source
        // Nothing left worth hauling here — the source is no longer pending.
        if (!Containers.worthHauling(container, working)) {
            // The source's waiting time restarts from when it next has haulable items.
            cargoSince.observe(source.toPos(), false, level.gameTime)
        }
    }

    /** Whether the villager activity at [at] is work. */
    internal fun workingHours(level: ServerLevel, at: Vec3): Boolean =
        level.environmentAttributes()
            .getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, at) == Activity.WORK

    private fun store(villager: Villager, level: ServerLevel, hauler: Hauler, chest: BlockPos, now: Long) {
        // Opening failed, so nothing is moved and the store trip ends.
        val container = ContainerUse.opened(level, chest, villager) ?: run {
            // Couldn't open it — pass it over for a while.
            hauler.skipUntil[chest] = now + FULL_RETRY_TICKS
            return
        }
        val inventory = villager.inventory

        // Cargo only. Everything else stays on the villager.
        val left = HashMap(Cargo.of(villager))
        var stored = false
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            val item = stack.item
            // left caps each item at its cargo count across all slots. With 10 wheat of cargo, a
            // 6-stack and an 8-stack give 6, then min(8, 4) = 4, so the villager's own wheat
            // stays.
            val want = minOf(stack.count, left[item] ?: 0)
            if (want == 0) continue
            // split takes want items out of the slot, and grow puts back whatever the chest
            // refused. Only the deposited count leaves the villager's cargo. With want 10 and 3
            // not fitting, 7 are stored and the slot ends 3 short of where it began.
            val moved = stack.split(want)
            val notFit = Containers.insert(container, moved)
            val deposited = want - notFit.count
            if (deposited > 0) stored = true
            stack.grow(notFit.count) // what didn't fit stays
            left[item] = (left[item] ?: 0) - deposited
            Cargo.remove(villager, item, deposited)
        }
        inventory.setChanged()

        // Awarded only when at least one item was deposited.
        if (stored) VillageAdvancements.award(level, VillageAdvancement.HEAVY_LIFTING, villager)

        // Leftover cargo keeps collectedAt, so the next search stays near the same source.
        if (Cargo.any(villager)) {
            // The chest was too full to take it all — try the next one.
            hauler.skipUntil[chest] = now + FULL_RETRY_TICKS
        } else {
            hauler.collectedAt = null
        }
    }

    // -------------------------------------------------------------------------
    // Inventory ↔ the item → count map.
    // -------------------------------------------------------------------------

    private fun carried(villager: Villager): List<net.minecraft.world.item.ItemStack> =
        Cargo.of(villager).map { (item, count) -> net.minecraft.world.item.ItemStack(item, count) }

    private fun stacks(container: net.minecraft.world.Container): List<net.minecraft.world.item.ItemStack> =
        (0 until container.containerSize).map { container.getItem(it) }.filter { !it.isEmpty }

    private fun stopWalking(villager: Villager, hauler: Hauler) {
        // Walk memories are erased only while on a trip, so a walk target set by other behaviour
        // isn't cleared by an idle hauler.
        if (hauler.trip != null) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
        hauler.trip = null
    }
}
