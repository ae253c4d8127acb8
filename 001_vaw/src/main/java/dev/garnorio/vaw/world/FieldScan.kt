package dev.garnorio.vaw.world

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.CropEntry
import dev.garnorio.vaw.data.CropMode
import dev.garnorio.vaw.data.TillableEntry
import dev.garnorio.vaw.data.VawData
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.crop.FieldRules
import dev.garnorio.vaw.logic.crop.Plot
import dev.garnorio.vaw.logic.crop.PlotKind
import dev.garnorio.vaw.logic.world.Pos

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.FluidTags
import net.minecraft.world.entity.Mob
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator

/**
 * Vaw's reading of the field. It turns living blocks into the plain [Plot]s that [FieldRules]
 * reasons over: which ground is bare, what stands on it, its light, whether water is near.
 */
object FieldScan {

    /** Most plants read from one stacked crop column. */
    private const val MAX_COLUMN = 32

    /** Sideways reach when looking for dry ground beside water. */
    private const val BANK_REACH = 2

    /** The field [Plot]s the tour walks: [composter]'s square, each read from the world. */
    fun field(level: ServerLevel, composter: BlockPos, walker: Mob, radius: Int = 4): List<Plot> =
        FieldRules.field(composter.toPos(), radius).map { plot(level, it.toBlockPos(), walker) }

    /** A single [Plot] read from the world: its ground, the light where work lands, and where a walker stands to work it. */
    fun plot(level: ServerLevel, pos: BlockPos, walker: Mob): Plot {
        // Unloaded ground is never read.
        if (!level.isLoaded(pos)) return Plot(pos.toPos(), PlotKind.OTHER)
        val ground = level.getBlockState(pos)
        val above = pos.above()
        val standing = level.getBlockState(above)
        return when {
            // This tests describes, not cropFor, so a crop on the do-not-harvest list still claims
            // its block. It becomes OTHER instead of falling through to the farmland or tillable
            // checks below.
            describes(ground) -> when {
                cropFor(ground) == null -> Plot(pos.toPos(), PlotKind.OTHER) // a crop on the do-not-harvest list
                else -> Plot(pos.toPos(), PlotKind.PLANTED, light(level, above), approach = approach(level, pos, walker))
            }
            ground.block is FarmlandBlock -> {
                val kind = when {
                    // Anything standing on farmland counts as PLANTED, crop or not.
                    !standing.isAir -> PlotKind.PLANTED // something already stands on the farmland
                    roomFor(level, above, clears = false) -> PlotKind.BARE_FARMLAND
                    else -> return Plot(pos.toPos(), PlotKind.OTHER) // tilled but no room to plant
                }
                // Any moisture above zero counts as moist.
                Plot(pos.toPos(), kind, light(level, above), hydrated = ground.getValue(FarmlandBlock.MOISTURE) > 0, fromWater = fromWater(level, pos))
            }
            // A crop standing on ground that is not itself a crop block
            !standing.isAir && cropFor(standing) != null -> Plot(pos.toPos(), PlotKind.PLANTED, light(level, above), approach = approach(level, above, walker, ground = pos))
            // Water is not tilled; `approach` finds where a walker can stand beside it
            ground.`is`(Blocks.WATER) -> Plot(pos.toPos(), PlotKind.OTHER, light(level, above), approach = approach(level, pos, walker))
            else -> {
                val tillable = tillableFor(ground) ?: return Plot(pos.toPos(), PlotKind.OTHER)
                // Tillable ground qualifies only with air above it and room to plant.
                if (!standing.isAir || !roomFor(level, above, clears = false)) return Plot(pos.toPos(), PlotKind.OTHER)
                val water = fromWater(level, pos)
                Plot(pos.toPos(), PlotKind.TILLABLE, light(level, above), water <= 4, tillPriority = tillable.priority, fromWater = water)
            }
        }
    }

    /** Every plant from the crop standing at or rising above [ground] up to the stack's top, lowest first, at most [MAX_COLUMN]. */
    fun plantsAt(level: ServerLevel, ground: BlockPos): List<Pair<BlockPos, CropEntry>> {
        val found = mutableListOf<Pair<BlockPos, CropEntry>>()
        // The ground cell is itself the first plant when it is a crop block, e.g. the base of a
        // stack. Otherwise the column starts on top of it, e.g. on farmland.
        val start = if (describes(level.getBlockState(ground))) ground else ground.above()
        var pos = start
        while (found.size < MAX_COLUMN) {
            // cropFor returns null for a disabled crop, so a disabled block ends the column just
            // as a non-crop does.
            val crop = cropFor(level.getBlockState(pos)) ?: break
            found.add(pos to crop)
            pos = pos.above()
        }
        return found
    }

    /** Whether [spot] has room for planting — [FieldRules.roomFor] with the world filled in. */
    fun roomFor(level: ServerLevel, spot: BlockPos, clears: Boolean): Boolean = FieldRules.roomFor(
        spot.toPos(),
        clears,
        keepsClear = { at -> at.toBlockPos().let { level.isLoaded(it) && level.getBlockState(it).`is`(VawTags.KEEP_CLEAR_AROUND) } },
        farmed = { at -> at.toBlockPos().let { level.isLoaded(it) && (cropFor(level.getBlockState(it)) != null || level.getBlockState(it.below()).block is FarmlandBlock) } },
    )

    /**
     * The seed item ids on the loaded cells of [ground]'s ring, each through [seedOn].
     * Not deduplicated.
     */
    fun seedsAround(level: ServerLevel, ground: BlockPos): List<String> =
        FieldRules.ring(ground.toPos()).mapNotNull { if (level.isLoaded(it.toBlockPos())) seedOn(level, it.toBlockPos()) else null }

    /** The item id of the seed for what grows on [ground]: the lowest plant standing there, else a sown block above it. */
    fun seedOn(level: ServerLevel, ground: BlockPos): String? {
        // When no enabled work block is found, the sown block checked above ground may still name
        // the seed. Sown blocks are matched by their planted id, not their work block id.
        val plant = plantsAt(level, ground).firstOrNull()?.first ?: ground.above().takeIf { sown(level.getBlockState(it)) } ?: return null
        // An empty clone stack counts as no seed.
        return level.getBlockState(plant).getCloneItemStack(level, plant, false).takeUnless { it.isEmpty }?.let { it.item.id }
    }

    /** Whether `state` is an enabled crop's planted block. */
    private fun sown(state: BlockState): Boolean {
        if (state.isAir) return false
        val block = BuiltInRegistries.BLOCK.getKey(state.block).toString()
        return VawData.CROPS.entries.values.any { it.planted == block && enabled(it) }
    }

    /**
     * Where a walker stands to work [base]: [ground] when [base] is dry, else the nearest
     * standable spot beside the water.
     */
    private fun approach(level: ServerLevel, base: BlockPos, walker: Mob, ground: BlockPos = base): dev.garnorio.vaw.logic.world.Pos? =
        if (level.getFluidState(base).`is`(FluidTags.WATER)) bank(level, base, walker)?.toPos() else ground.toPos()

    /** The nearest [standable] spot within [BANK_REACH] sideways and one step up or down of the cell above [base]. */
    private fun bank(level: ServerLevel, base: BlockPos, walker: Mob): BlockPos? {
        val origin = base.above()
        var bestFoot: BlockPos? = null
        // Starting at MAX_VALUE lets the first loaded standable cell become the best.
        var bestSq = Double.MAX_VALUE
        for (dy in -1..1) for (dx in -BANK_REACH..BANK_REACH) for (dz in -BANK_REACH..BANK_REACH) {
            if (dx == 0 && dz == 0) continue // the plant's own column
            val foot = origin.offset(dx, dy, dz)
            // Ties break on position, so "the nearest standable cell" names one of them, not the sweep's quirk
            val sq = foot.distSqr(origin)
            // Cells that cannot beat the current best are skipped before the pathing check. Equal
            // distances keep the smaller BlockPos. Distances run from 1 for a side neighbour to 9
            // for dx=2, dz=2, dy=±1.
            if (sq > bestSq || (sq == bestSq && bestFoot != null && foot >= bestFoot)) continue
            if (level.isLoaded(foot) && standable(walker, foot)) { bestFoot = foot; bestSq = sq }
        }
        // This is null when no loaded cell in reach is standable, and the plot then has no spot.
        return bestFoot
    }

    /** Whether [walker] can stand at [foot]: walkable ground or the edge of water. */
    private fun standable(walker: Mob, foot: BlockPos): Boolean {
        val pathType = WalkNodeEvaluator.getPathTypeStatic(walker, foot)
        return pathType == PathType.WALKABLE || pathType == PathType.WATER_BORDER
    }

    /** Raw light at [pos], with no sky darkening applied. */
    private fun light(level: ServerLevel, pos: BlockPos): Int = level.getRawBrightness(pos, 0)

    /** Whether water lies within 4 blocks sideways of [pos], at its level or one above. */
    fun nearWater(level: ServerLevel, pos: BlockPos): Boolean = fromWater(level, pos) <= 4

    /** Blocks sideways from [pos] to the nearest water within 4 of it, at its level or one above; 5 when there is none. */
    private fun fromWater(level: ServerLevel, pos: BlockPos): Int =
        BlockPos.betweenClosed(pos.offset(-4, 0, -4), pos.offset(4, 1, 4)).map { it.immutable() }.filter { level.getFluidState(it).`is`(FluidTags.WATER) }
            .minOfOrNull { maxOf(Math.abs(it.x - pos.x), Math.abs(it.z - pos.z)) } ?: 5

    /** The [CropEntry] whose work block `state` is, unless it is in [disabled]; null for anything else. */
    fun cropFor(state: BlockState, disabled: List<String> = CoreConfig.get(CoreConfig.DO_NOT_HARVEST)): CropEntry? =
        describing(state)?.takeIf { it.block !in disabled }

    /** Whether `state` is any loaded crop's work block, disabled or not. */
    private fun describes(state: BlockState): Boolean = describing(state) != null

    /** The [CropEntry] whose work block `state` is, before the do-not list voids an answer. */
    private fun describing(state: BlockState): CropEntry? {
        if (state.isAir) return null
        val id = BuiltInRegistries.BLOCK.getKey(state.block).toString()
        // If several entries share a block id, the first one found wins.
        return VawData.CROPS.entries.values.firstOrNull { it.block == id }
    }

    /** Whether [crop]'s block is not in [disabled]. */
    fun enabled(crop: CropEntry, disabled: List<String> = CoreConfig.get(CoreConfig.DO_NOT_HARVEST)): Boolean = crop.block !in disabled

    /** The [TillableEntry] whose source block `state` is, or null. */
    private fun tillableFor(state: BlockState): TillableEntry? {
        val id = BuiltInRegistries.BLOCK.getKey(state.block).toString()
        // If several entries share a source id, the first one found wins.
        return VawData.TILLABLES.entries.values.firstOrNull { it.source == id }
    }

    /**
     * Whether [pos]'s plant is ready to harvest. [CropMode.BASE] never is. A [CropBlock] is at max
     * age; otherwise by mode: a stacking [CropMode.BREAK_PRODUCE] crop once another plant stands on
     * it, a [CropMode.PICK_IN_PLACE] crop once [ripe].
     */
    fun readyToHarvest(level: ServerLevel, pos: BlockPos, crop: CropEntry): Boolean {
        if (crop.mode == CropMode.BASE) return false
        val state = level.getBlockState(pos)
        val block = state.block
        // A CropBlock's age decides readiness whatever its mode. Only non-CropBlock plants reach
        // the mode checks.
        if (block is CropBlock) return block.isMaxAge(state)
        return when (crop.mode) {
            // A non-stacking crop is always ready. A stacking one is ready only when an enabled
            // crop stands above it, so the top of a stack is never ready.
            CropMode.BREAK_PRODUCE -> !crop.stacking || cropFor(level.getBlockState(pos.above())) != null
            CropMode.PICK_IN_PLACE -> ripe(state, crop)
            CropMode.BREAK_AND_REPLANT, CropMode.BASE -> false // BASE is handled above
        }
    }

    /**
     * Whether [state] is ripe by [crop]'s after-pick property: at least `ripeAt` when that is set,
     * else past the after-pick value.
     */
    private fun ripe(state: BlockState, crop: CropEntry): Boolean {
        val name = crop.afterPickProperty ?: return false
        val picked = crop.afterPickValue ?: return false
        // A property name this block lacks means the plant is never ripe.
        val property = state.block.stateDefinition.getProperty(name) ?: return false
        // The elvis only applies when ripeAt is null. A ripeAt the property cannot parse gives
        // false and never falls back to pastPicked.
        return crop.ripeAt?.let { atLeast(state, property, it) } ?: pastPicked(state, property, picked)
    }

    private fun <T : Comparable<T>> pastPicked(state: BlockState, property: Property<T>, picked: String): Boolean {
        // A value string the property cannot parse means the plant is never ripe.
        val pickedValue = property.getValue(picked).orElse(null) ?: return false
        // This compares in the property's own value order, e.g. age 2 is past a picked value of 1.
        return state.getValue(property) > pickedValue
    }

    private fun <T : Comparable<T>> atLeast(state: BlockState, property: Property<T>, ripe: String): Boolean {
        val ripeValue = property.getValue(ripe).orElse(null) ?: return false
        return state.getValue(property) >= ripeValue
    }
}
