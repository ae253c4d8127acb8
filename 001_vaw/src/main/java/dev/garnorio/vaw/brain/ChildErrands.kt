package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.ShelfOrder
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.Standing
import java.util.UUID
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack

/**
 * Small errands for children and cargo-carrying villagers: fetch goods from a nearby container,
 * then carry them to a shelf order or into storage. Each errand is a walk to a target followed by
 * collecting or handing over, with a per-day limit and memory of unreachable targets.
 */
object ChildErrands {
    private sealed interface Trip {
        val target: BlockPos

        /** Going to take goods from the container at [target]. */
        data class Fetch(override val target: BlockPos) : Trip

        /** Carrying cargo toward a shelf order. */
        data class Deliver(val order: ShelfOrder) : Trip {
            override val target: BlockPos get() = order.shelf
        }

        /** Carrying cargo toward a storage slot to stow. */
        data class Store(override val target: BlockPos) : Trip
    }

    private class Child {
        var trip: Trip? = null
        /**
         * -1 forces the daily reset on the first tick.
         */
        var day = -1L
        var errandsToday = 0
        var nextErrandAt = -1L
        var looks = 0

        /**
         * Starting at MAX_VALUE makes the first measured distance count as progress.
         */
        var walkClosest = Double.MAX_VALUE
        var walkProgressAt = 0L

        /** Where the cargo was picked up; destinations are looked up from here. */
        var from: BlockPos? = null
        val unreachable = Unreachable()
    }

    private val children = HashMap<UUID, Child>()

    /** Activities during which no errands are run. */
    private val QUIET = listOf(
        Activity.REST,
        Activity.PANIC,
        Activity.HIDE,
        Activity.PRE_RAID,
        Activity.RAID,
    )

    /** Ticks per day. */
    private const val DAY = 24_000L
    private const val RANGE = 24
    private const val REACH = 3.0
    private const val SPEED = 0.5f

    /** Random delay, in ticks, before the first errand of a day. */
    private const val FIRST_ERRAND_SPREAD = 1_200

    /** Rest between errands, plus up to one more such beat of jitter. */
    private const val ERRAND_GAP = 1_200

    /** How long to wait before looking again after finding no errand. */
    private const val LOOK_INTERVAL = 1_200L

    fun clear() {
        children.clear()
    }

    fun forget(villager: Villager) {
        children.remove(villager.uuid)
    }

    /** Restarts the stuck timer of the villager's current walk. */
    fun yieldTo(villager: Villager, level: ServerLevel) {
        children[villager.uuid]?.let { restartWalk(it, level.gameTime) }
    }

    fun target(villager: Villager): BlockPos? = children[villager.uuid]?.trip?.target

    /** How many times the villager has looked for an errand. */
    fun looks(villager: Villager): Int = children[villager.uuid]?.looks ?: 0

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val perDay = CoreConfig.get(CoreConfig.CHILD_ERRANDS_PER_DAY).toInt()
        // Dropping the entry also discards the daily count and the unreachable memory.
        if (!runsErrands(villager)) {
            // No longer runs errands: drop any walk in progress so no stale WALK_TARGET is left.
            children.remove(villager.uuid)?.let { stop(villager, it) }
            return
        }
        val child = children.getOrPut(villager.uuid) { Child() }
        val now = level.gameTime

        // Day index, e.g. a clock of 50_000 gives day 2. Any change, including a clock set
        // backwards, resets the counter.
        val day = level.defaultClockTime / DAY
        if (day != child.day) {
            child.day = day
            child.errandsToday = 0
            // The first errand of a day starts 0 to 1_199 ticks after the day is noticed,
            // spreading villagers out.
            child.nextErrandAt = now + level.random.nextInt(FIRST_ERRAND_SPREAD)
        }

        if (!free(villager)) {
            stop(villager, child)
            return
        }

        child.trip?.let {
            walk(villager, level, child, it, now)
            return
        }

        if (now < child.nextErrandAt) {
            return
        }
        val load = load(villager)
        // A villager already carrying cargo ignores the daily limit so the load is always
        // delivered. Only fetches count toward the limit.
        if ((load != null || child.errandsToday < perDay) && workingHours(villager, level)) {
            if (!villager.onGround()) {
                // Mid-fall or mid-jump: picking a destination or starting a walk from here doesn't
                // produce anything a path can use. Check again next tick.
                return
            }
            child.looks++
            child.trip =
                if (load != null) {
                    // Deliveries and stores call restartWalk rather than begin, so they do not use
                    // up an errand.
                    destination(villager, level, child, load, now)?.also { restartWalk(child, now) }
                } else {
                    source(villager, level, child, now)?.let {
                        begin(child, now)
                        Trip.Fetch(it)
                    }
                }
            // Nothing found right now: don't look again for a while.
            if (child.trip == null) {
                child.nextErrandAt = now + LOOK_INTERVAL
            }
        }
    }

    /** Babies, and villagers holding Cargo who neither haul nor have a job site. */
    private fun runsErrands(villager: Villager): Boolean =
        villager.isBaby || Cargo.any(villager) && !Haulers.hauls(villager) &&
            !villager.brain.hasMemoryValue(MemoryModuleType.JOB_SITE)

    /** The first Cargo entry as a stack, or null when nothing is carried. */
    private fun load(villager: Villager): ItemStack? {
        // Only the first Cargo entry is handled per trip; later entries wait for later trips.
        val entry = Cargo.of(villager).entries.firstOrNull() ?: return null
        return ItemStack(entry.key, entry.value)
    }

    /** Awake and not in any of the [QUIET] activities. */
    private fun free(villager: Villager): Boolean =
        !villager.isSleeping && QUIET.none { villager.brain.isActive(it) }

    /** Errands only run during hauling hours at the villager's position. */
    private fun workingHours(villager: Villager, level: ServerLevel): Boolean =
        Haulers.workingHours(level, villager.position())

    private fun begin(child: Child, now: Long) {
        child.errandsToday++
        restartWalk(child, now)
    }

    private fun restartWalk(child: Child, now: Long) {
        child.walkClosest = Double.MAX_VALUE
        child.walkProgressAt = now
    }

    /** A reachable, non-empty nearby container whose first stack has somewhere to go. */
    private fun source(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        now: Long,
    ): BlockPos? {
        // Null when there is no family provider or no parents, and it is passed on as null.
        val parents = VawApi.familyProvider?.parents(villager)?.let { parentStations(level, it) }
        // Parents are known but none of them has a job site: nothing to fetch from.
        if (parents != null && parents.isEmpty()) return null
        val home = villager.blockPosition()
        val candidates =
            Stations.haulSources(level, home, RANGE, now, parents)
                .asSequence()
                .filter { !child.unreachable.isOff(level, it) }
                .filter { Containers.at(level, it)?.isEmpty == false }
                .filter { firstStack(level, it)?.let { load -> goesSomewhere(level, it, load, now) } == true }
                .sortedBy { it.distSqr(villager.blockPosition()) }
        return firstReachable(villager, level, child, candidates)
    }

    private fun parentStations(level: ServerLevel, parents: Set<UUID>): Set<BlockPos> =
        parents
            .mapNotNull { level.getEntity(it) as? Villager }
            .mapNotNull { BindingService.jobSite(it, level) }
            .toSet()

    /** The first target worth pathing to: a successful check wins, an out-of-reach one is remembered. */
    private fun firstReachable(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        targets: Sequence<BlockPos>,
    ): BlockPos? {
        // Only the two nearest candidates get a reach check per look, which bounds the cost.
        // Failures are marked unreachable, so the next look moves on to further ones.
        for (target in targets.take(2)) {
            when (Reach.check(villager, target)) {
                true -> return target
                false -> child.unreachable.mark(level, target)
                // An undecided check ends the scan. The caller then gets null and waits
                // LOOK_INTERVAL before looking again.
                null -> return null // no answer right now: try again later
            }
        }
        return null
    }

    private fun firstStack(level: ServerLevel, pos: BlockPos): ItemStack? {
        val container = Containers.at(level, pos) ?: return null
        // This is the same slot collect takes from, so goesSomewhere judges the stack that will
        // actually be carried.
        return (0..<container.containerSize).map { container.getItem(it) }.firstOrNull { !it.isEmpty }
    }

    /** Whether [stack] taken from [from] has a shelf order or a storage to go to. */
    private fun goesSomewhere(
        level: ServerLevel,
        from: BlockPos,
        stack: ItemStack,
        now: Long,
    ): Boolean =
        ExternalDeliveries.ordersFor(level, stack, from, CoreConfig.get(CoreConfig.DEPOSIT_RANGE).toInt()).isNotEmpty() ||
            Haulers.storageFor(level, from, listOf(stack), { false }, now) != null

    private fun destination(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        load: ItemStack,
        now: Long,
    ): Trip? {
        // Falls back to the current position when no pickup spot is recorded, e.g. for cargo not
        // collected by an errand.
        val from = child.from ?: villager.blockPosition()
        val orders =
            ExternalDeliveries
                .ordersFor(level, load, from, CoreConfig.get(CoreConfig.DEPOSIT_RANGE).toInt())
                .filter { !child.unreachable.isOff(level, it.shelf) }
        if (orders.isNotEmpty()) {
            return firstReachable(villager, level, child, orders.asSequence().map { it.shelf })
                ?.let { shelf -> orders.firstOrNull { it.shelf == shelf }?.let(Trip::Deliver) }
        }
        val chest =
            Haulers.storageFor(level, from, listOf(load), { child.unreachable.isOff(level, it) }, now)
                ?: return null
        return firstReachable(villager, level, child, sequenceOf(chest))?.let(Trip::Store)
    }

    private fun walk(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        trip: Trip,
        now: Long,
    ) {
        val distance = sqrt(trip.target.distToCenterSqr(villager.position()))
        if (distance <= REACH) {
            // The trip is cleared before acting. If cargo remains afterwards and finish isn't
            // reached, nextErrandAt is still in the past, so the next tick picks a new destination
            // for the rest.
            stop(villager, child)
            when (trip) {
                is Trip.Fetch -> collect(villager, level, child, trip.target)
                is Trip.Deliver -> hand(villager, level, child, now) { stack -> trip.order.deliver(stack) }
                is Trip.Store -> hand(villager, level, child, now) { stack ->
                    val chest = ContainerUse.opened(level, trip.target, villager) ?: return@hand 0
                    val left = Containers.insert(chest, stack.copy())
                    val moved = stack.count - left.count
                    // The original is shrunk by what the container accepted, so hand puts only the
                    // rest back.
                    stack.shrink(moved)
                    moved
                }
            }
            return
        }
        // Progress only counts when the villager is more than a block closer than its best so far.
        // For example, with a best of 10.0, reaching 9.5 does not reset the stuck timer but 8.9
        // does.
        if (distance < child.walkClosest - 1.0) {
            child.walkClosest = distance
            child.walkProgressAt = now
        }
        // A stalled walk marks the target unreachable and waits ERRAND_GAP before the next errand.
        if (now - child.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS).toInt()) {
            // No progress for too long: remember the target as unreachable and rest before the
            // next errand.
            child.unreachable.mark(level, trip.target)
            child.nextErrandAt = now + ERRAND_GAP
            stop(villager, child)
            return
        }
        // Rewriting this each tick also restores the walk after something else erased it.
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        val walk = Standing.walkTarget(level, trip.target, villager, SPEED)
        // WALK_TARGET is only rewritten when its block changes, so the current path isn't
        // restarted every tick.
        if (current == null || current.target.currentBlockPosition() != walk.target.currentBlockPosition()) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, walk)
        }
    }

    /** Take one stack from the pickup spot into the villager's own inventory and record it as Cargo. */
    private fun collect(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        source: BlockPos,
    ) {
        val container = ContainerUse.opened(level, source, villager) ?: return
        val slot = (0..<container.containerSize).firstOrNull { !container.getItem(it).isEmpty } ?: return
        val stack = container.getItem(slot)
        // Only what fits in the inventory is taken; the leftover stays where it was found.
        val left = villager.inventory.addItem(stack.copy())
        val taken = stack.count - left.count
        // If nothing fit, the fetch still counts toward today's errands.
        if (taken == 0) return
        Cargo.add(villager, stack.item, taken)
        child.from = source
        container.setItem(slot, left)
        container.setChanged()
    }

    /** Take the carried load out of the inventory, hand it over via [put], and settle Cargo for what moved. */
    private fun hand(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        now: Long,
        put: (ItemStack) -> Int,
    ) {
        val load = load(villager)
        // Cargo says something is carried but the inventory has none of it. finish clears Cargo so
        // the villager stops trying to deliver it.
        if (load == null) return finish(villager, level, child, now)
        val goods = WorkService.takeCarried(villager.inventory, load.kind, load.count)
        if (goods.isEmpty) return finish(villager, level, child, now)
        val moved = put(goods)
        // What put did not accept goes back into the inventory. Cargo is reduced only by the
        // amount moved.
        if (!goods.isEmpty) villager.inventory.addItem(goods)
        Cargo.remove(villager, load.item, moved)
        if (!Cargo.any(villager)) finish(villager, level, child, now)
    }

    private fun finish(
        villager: Villager,
        level: ServerLevel,
        child: Child,
        now: Long,
    ) {
        Cargo.clear(villager)
        child.from = null
        // The next errand starts between 1_200 and 2_399 ticks later.
        child.nextErrandAt = now + ERRAND_GAP + level.random.nextInt(ERRAND_GAP)
    }

    private fun stop(
        villager: Villager,
        child: Child,
    ) {
        // The walk memories are only erased when this errand set them, leaving other walks alone.
        if (child.trip != null) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
        child.trip = null
    }
}
