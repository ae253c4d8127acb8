/*
 * Builds delivery orders for a carried stack along a fuel path (job-site containers with a usable
 * fuel slot) or a water path (infirmary brewing stands), drops the origin and ranks the rest.
 * deliver turns a chosen order into a walk ending in an IntoStation arrival; arrive then moves the
 * items from the villager's inventory into the station. Job-site scans share a cache that clear()
 * empties.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.Moments
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.order.StationOrder
import dev.garnorio.vaw.logic.order.StationOrders
import dev.garnorio.vaw.logic.scan.ScanCache
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.FuelSlots
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import kotlin.random.Random
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.PoiTypeTags
import net.minecraft.world.Container
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.item.ItemStack

/**
 * Finds nearby stations that will take a carried fuel or water stack, ranks them, walks a
 * villager to one and puts the stack into it.
 */
object StationSupply {
    private val jobSites = ScanCache<Pair<GlobalPos, Int>, List<BlockPos>>(100L)

    fun clear() {
        jobSites.clear()
    }

    /**
     * Seeds ranking from the villager's own RNG, then removes stations the worker currently skips.
     */
    fun ordersFor(ctx: WorkContext, stack: ItemStack): List<StationOrder> {
        return ordersFor(
            ctx.level, ctx.station, stack, CoreConfig.get(CoreConfig.DEPOSIT_RANGE),
            ctx.now, Random(ctx.villager.random.nextLong()),
        ).filterNot { ctx.worker.skipped(it.station.toBlockPos(), ctx.now) }
    }

    fun ordersFor(
        level: ServerLevel,
        from: BlockPos,
        stack: ItemStack,
        range: Int,
        now: Long,
        random: Random = Random,
    ): List<StationOrder> {
        // The fuel tag wins when an item matches both tests; any other item returns no orders at
        // all.
        val wants = when {
            stack.`is`(VawTags.STATION_FUEL) -> fuelOrders(level, from, stack, range, now)
            BrewingStands.isWater(stack) -> waterOrders(level, from, stack, range, now)
            else -> return emptyList()
        }
        // Dropping the origin keeps a villager from supplying the station it searched from.
        return StationOrders.ranked(wants.filterNot { it.station == from.toPos() }, random)
    }

    private fun fuelOrders(
        level: ServerLevel,
        from: BlockPos,
        stack: ItemStack,
        range: Int,
        now: Long,
    ): List<StationOrder> {
        val unshelved = CoreConfig.get(CoreConfig.FUEL_STATIONS_WITHOUT_SHELF)
        val load = CoreConfig.get(CoreConfig.STATION_FUEL_LOAD)
        return jobSites(level, from, range, now).mapNotNull { pos ->
            if (!unshelved && !shelfAttached(level, pos)) return@mapNotNull null
            val container = container(level, pos) ?: return@mapNotNull null
            val slot = FuelSlots.slot(container, stack) ?: return@mapNotNull null
            // Each order carries the slot's current count, its room for this stack and the
            // configured fuel load.
            StationOrder(pos.toPos(), stack.kind, container.getItem(slot).count, FuelSlots.room(container, slot, stack), load)
        }
    }

    private fun waterOrders(
        level: ServerLevel,
        from: BlockPos,
        stack: ItemStack,
        range: Int,
        now: Long,
    ): List<StationOrder> {
        return Stations.infirmaries(level, from, range, now).mapNotNull { pos ->
            val stand = BrewingStands.at(level, pos) ?: return@mapNotNull null
            // The current count is the number of non-empty bottle slots, and the load is fixed at
            // one.
            StationOrder(
                pos.toPos(), stack.kind,
                BrewingStands.bottles(stand).count { !it.isEmpty }, BrewingStands.waterRoom(stand), 1,
            )
        }
    }

    private fun jobSites(level: ServerLevel, from: BlockPos, range: Int, now: Long): List<BlockPos> {
        return jobSites.get(GlobalPos.of(level.dimension(), from) to range, now) {
            level.poiManager.getInRange(
                { it.`is`(PoiTypeTags.ACQUIRABLE_JOB_SITE) }, from, range, PoiManager.Occupancy.ANY,
            ).map { it.pos.immutable() }.filter { level.isLoaded(it) }.toList()
        }
    }

    private fun shelfAttached(level: ServerLevel, pos: BlockPos): Boolean {
        return Direction.entries.any { level.getBlockState(pos.relative(it)).`is`(VawTags.SHELVES) }
    }

    private fun container(level: ServerLevel, pos: BlockPos): Container? {
        return if (!level.isLoaded(pos)) null else level.getBlockEntity(pos) as? Container
    }

    fun deliver(ctx: WorkContext, order: StationOrder, carried: Int): Task {
        val station = order.station.toBlockPos()
        // Caps the count at the order's room: carrying 20 with room 12 sends an arrival for 12.
        return WorkService.walk(ctx, station, IntoStation(station, order.item, carried.coerceAtMost(order.room)))
    }

    fun arrive(ctx: WorkContext, arrival: IntoStation) {
        val taken = WorkService.takeCarried(ctx.villager.inventory, arrival.item, arrival.count)
        if (taken.isEmpty) return
        // put() shrinks the stack it is given, so keep a copy to report what actually landed.
        val rejected = taken.copy()
        val delivered = put(ctx.level, arrival.station, taken)
        // Whatever put() refused goes back to the inventory; anything that still doesn't fit is
        // dropped at the villager.
        if (!taken.isEmpty) {
            val leftover = ctx.villager.inventory.addItem(taken)
            if (!leftover.isEmpty) ctx.villager.spawnAtLocation(ctx.level, leftover)
        }
        // Example: 12 taken and 8 placed leaves taken at 4, so the moment reports the copy trimmed
        // to 8.
        if (delivered > 0) Moments.delivered(ctx.level, ctx.villager, ctx.profession, null, arrival.station, rejected.copyWithCount(delivered))
    }

    /** @return the count that actually reached the station. */
    private fun put(level: ServerLevel, station: BlockPos, stack: ItemStack): Int {
        if (BrewingStands.isWater(stack)) {
            val stand = BrewingStands.at(level, station) ?: return 0
            // Room is rechecked on arrival; returning 0 leaves the stack whole for arrive to hand
            // back.
            if (BrewingStands.waterRoom(stand) <= 0) return 0

            return BrewingStands.putBottles(stand, stack)
        }

        val container = container(level, station) ?: return 0
        // The fuel slot is looked up again on arrival rather than reused from ordering.
        val slot = FuelSlots.slot(container, stack) ?: return 0

        return FuelSlots.put(container, slot, stack)
    }
}
