package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.TablePlaces
import dev.garnorio.vaw.api.VawApi
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.food.FoodProperties
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.Consumables
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SlabBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.IntegerProperty
import net.minecraft.world.level.block.state.properties.SlabType
import net.minecraft.world.phys.AABB

/**
 * The tables a dinner goes on: surfaces reachable from a seat block or a seat entity
 * whose top suits the seat's height, with the cell above free or holding food.
 */
object Tables {

    private val seatBlocks = Scans { it.`is`(Resting.SEAT_BLOCKS) }

    /** Registers the dinner-table search with the API. */
    fun register() {
        VawApi.registerDinnerTables { level, around -> surfaces(level, around) }
    }

    /** Drop the scan caches. */
    fun clear() = seatBlocks.clear()

    /** Every place a dinner can be had, near [around], nearest first. */
    fun surfaces(level: ServerLevel, around: BlockPos): List<BlockPos> {
        val range = AfterWorkConfig.get(AfterWorkConfig.AFTER_WORK_RANGE)
        val seatHeights = seatBlocks.near(level, around, range)
            .map { seat -> seat to seatBlockHeight(level, seat) }
        // A cushion's height is its entity y minus its block y: at y 64.3 in block 64 that is 0.3.
        // The box reaches 8 blocks up and down whatever the range.
        val cushionHeights = cushions(level, AABB(around).inflate(range.toDouble(), 8.0, range.toDouble()))
            .map { chair -> chair.blockPosition() to (chair.y - chair.blockPosition().y) }

        // Two seats can reach the same surface, so duplicates go before sorting by squared
        // distance.
        return (seatHeights + cushionHeights)
            .flatMap { (seat, height) -> across(level, seat) { isSurface(level, it, height) } }
            .distinct()
            .sortedBy { it.distSqr(around) }
    }

    /** Every place a diner can sit to eat off [surface]. */
    fun seatsAt(level: ServerLevel, surface: BlockPos): List<BlockPos> {
        val top = topOf(level, surface) ?: return emptyList()

        return across(level, surface) { seat ->
            val heights = cushions(level, AABB(seat)).map { it.y - seat.y } +
                seatBlockHeight(level, seat).toDouble().takeIf { level.getBlockState(seat).`is`(Resting.SEAT_BLOCKS) }.let { listOfNotNull(it) }
            heights.any { TablePlaces.fits(top, it) }
        }
    }

    /** Whether [seat], at the given seat [height], reaches any surface. */
    fun isPlace(level: ServerLevel, seat: BlockPos, height: Double): Boolean =
        across(level, seat) { isSurface(level, it, height) }.isNotEmpty()

    /** The surfaces next to [seat] that have food on them and count [seat] among their seats. */
    fun setAt(level: ServerLevel, seat: BlockPos): List<BlockPos> =
        across(level, seat) { surface -> portionOn(level, surface) != null && seat in seatsAt(level, surface) }

    /** The positions [TablePlaces.across] finds from [from] that match [isOther]. */
    private fun across(level: ServerLevel, from: BlockPos, isOther: (BlockPos) -> Boolean): List<BlockPos> =
        TablePlaces.across(TablePlaces.Pos(from.x, from.y, from.z), { isOther(it.toBlock()) }, { it.toBlock().hasRoom(level) }).map { it.toBlock() }

    private fun TablePlaces.Pos.toBlock() = BlockPos(x, y, z)

    private fun BlockPos.hasRoom(level: ServerLevel): Boolean {
        val shape = level.getBlockState(this).getCollisionShape(level, this)
        // A cell with no collision shape counts as height 0.
        return TablePlaces.isRoom(if (shape.isEmpty) 0.0 else shape.max(Direction.Axis.Y))
    }

    /** The meal block standing on [surface], if any. */
    fun mealOn(level: ServerLevel, surface: BlockPos): BlockState? =
        level.getBlockState(surface.above()).takeIf { isMeal(it.block) }

    /** What is on [surface] to eat. */
    fun portionOn(level: ServerLevel, surface: BlockPos): ItemStack? =
        mealOn(level, surface)?.let { portion(it) } ?: DisplayedFoods.shownAt(level, surface.above())

    /** Whether anything -- a meal block, a displayed food or a plate -- stands at [pos]. */
    private fun holdsMeal(level: ServerLevel, pos: BlockPos): Boolean =
        isMeal(level.getBlockState(pos).block) ||
            DisplayedFoods.shownAt(level, pos) != null ||
            DisplayedFoods.plateAt(level, pos)

    /** Whether [state] is a meal block standing on a bottom slab. */
    fun standsOnSlab(state: BlockState, level: LevelReader, pos: BlockPos): Boolean {
        if (!isMeal(state.block)) return false
        val below = level.getBlockState(pos.below())
        return below.block is SlabBlock && below.getValue(SlabBlock.TYPE) == SlabType.BOTTOM
    }

    /**
     * The portion one helping of [meal] gives, or null when its servings are at 0 or
     * the result is no food. Uses the registered meal portions if there are any, otherwise
     * a small food stack of the block's item; the use remainder is stripped so eating
     * never leaves anything behind.
     */
    fun portion(meal: BlockState): ItemStack? {
        // A meal at 0 servings gives no portion, so takePortion returns null before counting down,
        // and the servings never go below 0.
        property(meal, SERVINGS)?.takeIf { meal.getValue(it) == 0 }?.let { return null }

        // copyWithCount(1) keeps one helping however large the registered stack is.
        val portion = VawApi.mealPortions?.portion(meal)?.copyWithCount(1)
            ?: ItemStack(meal.block.asItem()).apply {
                set(DataComponents.FOOD, FoodProperties(BITE_NUTRITION, BITE_SATURATION, true))
                set(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD)
            }
        // The use remainder is dropped first, so eating leaves nothing behind; a stack that is no
        // food gives null.
        return portion.apply { remove(DataComponents.USE_REMAINDER) }.takeIf { Foods.isFood(it) }
    }

    /**
     * Take one portion off [surface]: count down the servings, step up the bites, or
     * remove the meal block when no bite is left.
     */
    fun takePortion(level: ServerLevel, surface: BlockPos, by: Entity): ItemStack? {
        val pos = surface.above()
        // With no meal block, the food shown in the cell above is taken instead.
        val meal = mealOn(level, surface) ?: return DisplayedFoods.take(level, pos, by)
        val stack = portion(meal) ?: return null
        val bites = property(meal, BITES)
        val servings = property(meal, SERVINGS)
        when {
            // Servings are checked before bites, so a block with both properties only ever counts
            // its servings down.
            servings != null -> level.setBlock(
                pos,
                meal.setValue(servings, meal.getValue(servings) - 1),
                Block.UPDATE_ALL,
            )

            // Bites step up to the property's largest value, and the take after that removes the
            // block. With bites 0..6, the take at 6 clears it.
            bites != null && meal.getValue(bites) < bites.possibleValues.max() ->
                level.setBlock(pos, meal.setValue(bites, meal.getValue(bites) + 1), Block.UPDATE_ALL)

            else -> level.removeBlock(pos, false)
        }
        return stack
    }

    private fun property(state: BlockState, name: String) =
        state.properties.filterIsInstance<IntegerProperty>().firstOrNull { it.name == name }

    /** Names of the integer properties that mark a meal block. */
    private const val BITES = "bites"
    private const val SERVINGS = "servings"
    private val PORTIONS = setOf(BITES, SERVINGS)

    private const val BITE_NUTRITION = 2
    private const val BITE_SATURATION = 0.1f

    /** Whether each block is a meal, worked out once per block. */
    private val meals = ConcurrentHashMap<Block, Boolean>()

    /**
     * The answer is cached per block: any integer property named bites or servings marks a meal.
     */
    fun isMeal(block: Block): Boolean =
        meals.computeIfAbsent(block) { b ->
            b.stateDefinition.properties.any { it is IntegerProperty && it.name in PORTIONS }
        }

    private fun isSurface(level: ServerLevel, pos: BlockPos, seatHeight: Double): Boolean {
        val top = topOf(level, pos) ?: return false
        // The surface top has to suit the height of the seat.
        if (!TablePlaces.fits(top, seatHeight)) return false

        val above = pos.above()
        // The cell above has to be air or already hold a meal, display or plate.
        return level.getBlockState(above).isAir || holdsMeal(level, above)
    }

    private fun topOf(level: ServerLevel, pos: BlockPos): Double? {
        val state = level.getBlockState(pos)
        // Seat blocks, blocks with a block entity and point-of-interest blocks never count as a
        // surface.
        if (state.`is`(Resting.SEAT_BLOCKS) || state.hasBlockEntity() || PoiTypes.hasPoi(state)) return null
        val slab = state.block as? SlabBlock
        // A bottom slab's top is at 0.5. A top or double slab goes on to the full-support check
        // and counts as 1.0.
        if (slab != null && state.getValue(SlabBlock.TYPE) == SlabType.BOTTOM) return 0.5
        if (Block.canSupportRigidBlock(level, pos)) return 1.0
        return null
    }

    /**
     * The height a seat block adds: its collision top when that is at most 0.25,
     * otherwise 0.5.
     */
    fun seatBlockHeight(level: ServerLevel, pos: BlockPos): Double {
        val shape = level.getBlockState(pos).getCollisionShape(level, pos)
        val top = if (shape.isEmpty) 0.0 else shape.max(Direction.Axis.Y)
        // A carpet-like top of 0.0625 counts as it is, while a full block with top 1.0 counts as
        // 0.5.
        return if (top <= 0.25) top else 0.5
    }

    private fun cushions(level: ServerLevel, box: AABB) =
        level.getEntitiesOfClass(Entity::class.java, box) { Resting.isSeat(it) }
}
