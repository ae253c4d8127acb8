package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.more.common.JobSiteHolders
import dev.garnorio.vaw.more.profession.ClaimRule
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import vectorwing.farmersdelight.common.block.AbstractStoveBlock
import vectorwing.farmersdelight.common.block.CabinetBlock
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity

/** A farmers-delight kitchen gathered around a cabinet. */
class Kitchen(val level: ServerLevel, val cabinetPos: BlockPos) {
    /**
     * inReach compares squared distances: 2.5 becomes 6.25.
     */
    companion object {
        // Distance from the cabinet's centre within which a villager can work the kitchen.
        const val REACH = 2.5
        /**
         * Only direct neighbours of the cabinet, in all six directions, and not their neighbours
         * in turn. Unloaded positions are skipped before their block state is read.
         */
        fun joined(level: ServerLevel, cabinet: BlockPos): List<BlockPos> = Direction.entries
            .map { cabinet.relative(it) }.filter { level.isLoaded(it) }
            .filter { level.getBlockState(it).block is CabinetBlock }
            .filterNot { ClaimRule.SHELF_TOUCHING.claimable(level, it) }
        /** Whether there is a board and a knife for it: on a board, on a shelf nearby, or in the cook's hand. */
        fun cuts(level: ServerLevel, cabinet: BlockPos): Boolean {
            val boards = boards(level, listOf(cabinet) + joined(level, cabinet))
            if (boards.isEmpty()) return false
            // Checks run in order and stop at the first knife found. The shelf search looks only
            // around the main cabinet, not the joined ones.
            return boards.any { Cutting.holdsKnife(it.second) } || knifeShelf(level, cabinet) != null
                || knifeInHand(level, cabinet)
        }
        private fun knifeInHand(level: ServerLevel, cabinet: BlockPos): Boolean {
            val cook = JobSiteHolders.holder(level, cabinet) ?: return false
            return Tools.working(cook).`is`(RecipeBook.KNIVES)
        }
        private fun knifeShelf(level: ServerLevel, cabinet: BlockPos): BlockPos? =
            Direction.entries.map { cabinet.relative(it) }.firstOrNull { pos ->
                ShelfAccess.at(level, pos)?.items?.any { it.`is`(RecipeBook.KNIVES) } == true
            }
        /**
         * Neighbours of every pantry cabinet, in six directions. distinct keeps a board shared by
         * two cabinets from being listed twice.
         */
        private fun boards(level: ServerLevel, pantry: List<BlockPos>): List<Pair<BlockPos, CuttingBoardBlockEntity>> =
            pantry.flatMap { pos -> Direction.entries.map { pos.relative(it) } }
                .distinct().mapNotNull { pos ->
                    if (!level.isLoaded(pos)) return@mapNotNull null
                    (level.getBlockEntity(pos) as? CuttingBoardBlockEntity)?.let { pos to it }
                }
    }

    /** The cabinet and the cabinets joined to it. */
    val pantry: List<BlockPos> = listOf(cabinetPos) + joined(level, cabinetPos)
    /** The pantry's cabinets as one inventory. */
    val cabinet: Container? = Containers.at(level, cabinetPos)?.let { main ->
        Containers.joined(listOf(main) + pantry.drop(1).mapNotNull { Containers.at(level, it) })
    }
    private val sides = Direction.Plane.HORIZONTAL.map { cabinetPos.relative(it) }
    /**
     * Read once, when the kitchen is built: a stove placed or broken later is not seen until a new
     * Kitchen is made. Only the four horizontal sides count, never above or below.
     */
    val stoves: List<Pair<BlockPos, AbstractStoveBlockEntity>> = sides.mapNotNull { pos ->
        (level.getBlockEntity(pos) as? AbstractStoveBlockEntity)?.let { pos to it }
    }
    /** The stoves whose top is not covered. */
    fun grills() = stoves.filter { (pos, _) ->
        !AbstractStoveBlock.isStoveTopCovered(level, pos, level.getBlockState(pos))
    }
    /** The skillets standing on top of a stove. */
    fun skillets() = stoves.mapNotNull { (pos, _) ->
        (level.getBlockEntity(pos.above()) as? SkilletBlockEntity)?.let { pos to it }
    }
    /** Cabinets beside the kitchen that cannot be claimed as shelves, where a dish can be set out. */
    fun displays() = sides.filter { pos ->
        level.getBlockState(pos).block is CabinetBlock && !ClaimRule.SHELF_TOUCHING.claimable(level, pos)
    }
    /** The table meal standing on top of a display, or an empty stack. */
    fun shown(display: BlockPos): ItemStack {
        val block = level.getBlockState(display.above()).block
        return if (TableMeals.isTableMeal(block)) ItemStack(block.asItem()) else ItemStack.EMPTY
    }
    /** Item entities lying around the stoves. */
    fun cooked(): List<ItemEntity> {
        if (stoves.isEmpty()) return emptyList()
        // reduce throws on an empty list, which is why the guard above is needed. Each stove block
        // grows to a 3x4x3 box, and minmax then joins them into one box that also spans the gap
        // between stoves.
        val box = stoves.map { (pos, _) -> AABB(pos).inflate(1.0, 1.5, 1.0) }.reduce(AABB::minmax)
        // Entities that have been removed, such as items picked up this tick, are left out.
        return level.getEntitiesOfClass(ItemEntity::class.java, box) { it.isAlive }
    }
    /** What the stoves and skillets hold right now. */
    fun cooking(): List<ItemStack> {
        val onIron = stoves.flatMap { (_, stove) ->
            (0 until stove.items.slotCount).map { stove.items.getStackInSlot(it) }.filterNot(ItemStack::isEmpty)
        }
        val inPan = skillets().map { (_, pan) -> pan.storedStack }.filterNot(ItemStack::isEmpty)
        return onIron + inPan
    }
    fun boards(): List<Pair<BlockPos, CuttingBoardBlockEntity>> = boards(level, pantry)

    /** Ignites the stove at [stove] if it is not lit already. */
    fun light(villager: Villager, stove: BlockPos) {
        val state = level.getBlockState(stove)
        val block = state.block as? AbstractStoveBlock ?: return
        // A stove that is already lit is left alone, so calling this repeatedly is harmless.
        if (!state.getValue(AbstractStoveBlock.LIT)) block.ignite(villager, level, stove, state)
    }
    /** The stoves burning right now. */
    fun lit() = stoves.map { it.first }.filter { level.getBlockState(it).getValue(AbstractStoveBlock.LIT) }
    /** Light every unlit stove that has something to cook. */
    fun relight(villager: Villager) = stoves.forEach { (pos, stove) ->
        if (level.getBlockState(pos).getValue(AbstractStoveBlock.LIT)) return@forEach
        // Something on the stove top, in a skillet or in a pot above it.
        val onTop = stove.streamItems().anyMatch { !it.isEmpty }
        // The skillet and the pot are read from the same position, so at most one of them can be
        // found.
        val inPan = (level.getBlockEntity(pos.above()) as? SkilletBlockEntity)
            ?.storedStack?.let { !it.isEmpty } == true
        // Only slots 0 to 5 of the pot inventory are checked; items in other slots do not make the
        // stove relight.
        val inPot = (level.getBlockEntity(pos.above()) as? CookingPotBlockEntity)?.inventory
            ?.let { box -> (0 until 6).any { !box.getStackInSlot(it).isEmpty } } == true
        if (onTop || inPan || inPot) light(villager, pos)
    }
    /** Extinguish every lit stove of this kitchen. */
    fun putOut(villager: Villager) = lit().forEach { pos ->
        val state = level.getBlockState(pos)
        (state.block as? AbstractStoveBlock)?.extinguish(villager, level, pos, state)
    }
    /** Whether the villager is within [REACH] of the cabinet's centre. */
    fun inReach(villager: Villager) =
        villager.position().distanceToSqr(Vec3.atCenterOf(cabinetPos)) <= REACH * REACH
}
