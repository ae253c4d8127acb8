package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.world.Swinging
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.ItemTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.gameevent.GameEvent

/**
 * Replanting around a lumberjack's station: saplings from the villager's inventory are planted
 * on a grid of columns [SPACING] apart.
 */
internal object Planting {

    /** Distance between planting columns. */
    const val SPACING = 8

    /** How far above and below the column's height a planting spot is searched. */
    private const val HEIGHT = 4

    /** Sapling kinds that are planted as a two-by-two patch. */
    private val TWO_BY_TWO: TagKey<Item> = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_more", "two_by_two_saplings"))

    /** Most sapling kinds a single villager keeps. */
    private const val MOST_KINDS = 2

    /** The grid of columns around the station, [SPACING] apart, leaving out the station itself. */
    fun columns(station: BlockPos, area: Int): List<BlockPos> {
        // Integer division: an area of 20 gives steps 2, a 5-by-5 grid minus the station, so 24
        // columns. An area under SPACING gives no columns.
        val steps = area / SPACING
        return (-steps..steps).flatMap { dx -> (-steps..steps).map { dz -> dx to dz } }
            .filter { it != 0 to 0 }
            .map { (dx, dz) -> station.offset(dx * SPACING, 0, dz * SPACING) }
    }

    /**
     * Where a sapling would go in this column: scanning down from [HEIGHT] above, the first block
     * resting on solid ground. Null when the column is not loaded, when a log or sapling already
     * stands there, or when the spot is not open air under the sky.
     */
    fun spot(level: ServerLevel, column: BlockPos): BlockPos? {
        // Checks nine heights from four above down to four below. The first height with non-air
        // underneath decides the result; nothing lower is looked at.
        for (dy in HEIGHT downTo -HEIGHT) {
            val pos = column.offset(0, dy, 0)
            if (!level.isLoaded(pos)) return null
            val below = level.getBlockState(pos.below())
            if (below.isAir) continue
            // A log or sapling underneath means this column already holds a tree.
            if (Grove.isLog(below) || isSapling(below)) return null
            val state = level.getBlockState(pos)
            if (Grove.isLog(state) || isSapling(state)) return null
            return pos.takeIf { state.isAir && level.canSeeSky(it) }
        }
        return null
    }

    fun isSapling(state: BlockState): Boolean =
        ItemStack(state.block.asItem()).`is`(ItemTags.SAPLINGS)


    /**
     * Nearest first, so decide walks to the closest usable spot.
     */
    fun open(level: ServerLevel, station: BlockPos): List<BlockPos> =
        columns(station, Grove.area()).mapNotNull { spot(level, it) }.sortedBy { it.distSqr(station) }

    /**
     * How many saplings of this kind the villager keeps: the open spots shared among the kinds
     * he keeps, four per spot for two-by-two kinds.
     */
    fun keeps(level: ServerLevel, station: BlockPos, villager: Villager, item: Item): Int {
        if (!ItemStack(item).`is`(ItemTags.SAPLINGS)) return 0
        val planted = open(level, station).size.takeIf { it != (0) } ?: return 0
        // The kinds this villager holds the most of, ties broken by name.
        val own = saplings(villager).map { it.item }.sortedWith(
            compareByDescending<Item> { villager.inventory.countItem(it) }.thenBy { it.toString() }
        ).take(MOST_KINDS)
        if (item !in own) return 0

        // Rounds up so every open spot is covered: 5 open spots shared by 2 kinds gives (5 + 2 -
        // 1) / 2 = 3 each. own.size is at least 1 here because item is in own.
        val share = (planted + own.size - 1) / own.size
        return if (ItemStack(item).`is`(TWO_BY_TWO)) share * 4 else share
    }

    /** Walks to the nearest open spot that one of the villager's saplings can be planted on. */
    fun decide(ctx: WorkContext): Task? {
        if (saplings(ctx.villager).isEmpty()) return null
        val spot = open(ctx.level, ctx.station).firstOrNull {
            !WorkService.skipped(ctx, it) && choices(ctx.level, ctx.villager, it).isNotEmpty()
        } ?: return null
        return WorkService.walk(ctx, spot, Arrival.AddOn(ToSpot(spot)))
    }

    /** Plants at the spot once the villager has walked there; false when the arrival is not a planting one. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        val spot = (arrival as? Arrival.AddOn)?.key as? ToSpot ?: return false
        // Still true: the arrival was a planting one and is used up, even though nothing is
        // planted.
        if (!WorkService.near(ctx.villager, spot.spot, 3.0)) return true  // did not get close enough

        // The spot must still be open.
        val ground = spot.spot.atY(spot.spot.y)
        // Re-scans the column from the spot's own height, so a block placed or removed there since
        // the walk began gives a different answer and skips planting.
        if (spot(ctx.level, ground) != spot.spot) return true

        // Pick one of the fitting kinds at random.
        val choices = choices(ctx.level, ctx.villager, spot.spot)
        if (choices.isEmpty()) return true

        plant(ctx.level, ctx.villager, spot.spot, choices[ctx.villager.random.nextInt(choices.size)])
        Grove.changed(ctx.station)
        return true
    }

    /**
     * A data class, so two keys for the same position are equal.
     */
    private data class ToSpot(val spot: BlockPos)

    /** One stack per sapling kind in the villager's inventory that can be placed as a block. */
    private fun saplings(villager: Villager): List<ItemStack> = villager.inventory.items
        .filter { !it.isEmpty && it.`is`(ItemTags.SAPLINGS) && it.item is BlockItem }
        .distinctBy { it.item }

    /** The sapling kinds in the villager's inventory that can grow at [spot]. */
    private fun choices(level: ServerLevel, villager: Villager, spot: BlockPos): List<Item> = saplings(villager)
        .map { it.item }
        .filter { item ->
            val state = (item as BlockItem).block.defaultBlockState()
            // Other kinds only need to survive here; spot() has already checked the air and sky.
            if (!ItemStack(item).`is`(TWO_BY_TWO)) return@filter state.canSurvive(level, spot)

            // A two-by-two kind needs four saplings and all four spots open.
            villager.inventory.countItem(item) >= 4 && square(spot).all {
                level.getBlockState(it).isAir && state.canSurvive(level, it) && level.canSeeSky(it)
            }
        }

    /** The two-by-two patch whose north-west corner is [spot]. */
    private fun square(spot: BlockPos): List<BlockPos> =
        listOf(spot, spot.east(), spot.south(), spot.south().east())

    private fun plant(level: ServerLevel, villager: Villager, spot: BlockPos, item: Item) {
        val state = (item as BlockItem).block.defaultBlockState()
        // One sapling is taken per placed block. If the inventory runs out partway, the return
        // leaves the function, so the sound and swing are skipped.
        for (pos in if (ItemStack(item).`is`(TWO_BY_TWO)) square(spot) else listOf(spot)) {
            val slot = (0 until villager.inventory.containerSize)
                .firstOrNull { villager.inventory.getItem(it).`is`(item) } ?: return
            villager.inventory.removeItem(slot, 1)
            level.setBlock(pos, state, Block.UPDATE_ALL)
            level.gameEvent(villager, GameEvent.BLOCK_PLACE, pos)
        }
        level.playSound(null, spot, state.soundType.placeSound, SoundSource.BLOCKS, 1f, 0.8f)
        Swinging.mainHand(villager)
    }
}
