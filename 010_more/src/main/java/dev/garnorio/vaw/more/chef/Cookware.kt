/*
 * Moves Farmer's Delight cooking pots and skillets between a shelf container and the block above
 * each stove. `arrange` asks `next` for one move. `next` builds a StoveTop for each stove plus the
 * set of cookware classes on the shelf and lets CookwareRule choose a move. `arrange` then carries
 * out PutOn, TakeOff or Swap, using the move's stove index into kitchen.stoves. A piece leaving a
 * stove becomes an item through `asItem`, and a piece from the shelf becomes a block again through
 * `place`.
 */
package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.more.logic.chef.CookwareMove
import dev.garnorio.vaw.more.logic.chef.CookwareRule
import dev.garnorio.vaw.more.logic.chef.StoveTop
import dev.garnorio.vaw.more.logic.chef.Ware
import dev.garnorio.vaw.more.world.Skillets
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.BlockPos
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import vectorwing.farmersdelight.common.block.CookingPotBlock
import vectorwing.farmersdelight.common.block.SkilletBlock
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity

object Cookware {

    /**
     * Returns false when no move is chosen or when the chosen move cannot be done. The move's
     * index is read against kitchen.stoves in its own order.
     */
    fun arrange(ctx: WorkContext, kitchen: Kitchen, needs: Ware?, grillShort: Boolean): Boolean {
        val stoves = kitchen.stoves.map { it.first }
        return when (val o = next(ctx, kitchen, needs, grillShort)) {
            null -> false
            is CookwareMove.PutOn -> putOn(ctx, stoves[o.stove], o.ware)
            is CookwareMove.TakeOff -> takeOff(ctx, stoves[o.stove])
            is CookwareMove.Swap -> swap(ctx, stoves[o.stove], o.ware)
        }
    }

    fun next(ctx: WorkContext, kitchen: Kitchen, needs: Ware?, grillShort: Boolean): CookwareMove? {
        val tops = kitchen.stoves.map { top(kitchen, it.first) }
        // cookware classes currently stored on the shelf
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.mapNotNull { wareOf(it) }?.toSet() ?: emptySet()
        return CookwareRule.next(tops, shelf, needs, grillShort)
    }

    private fun top(kitchen: Kitchen, stove: BlockPos): StoveTop {
        // A pot counts as loaded when any inventory slot holds something, and a skillet when its
        // stored stack is not empty. Any other block gives an empty top whose last value comes
        // from hasGrillAbove.
        return when (val be = kitchen.level.getBlockEntity(stove.above())) {
            is CookingPotBlockEntity ->
                StoveTop(Ware.POT, (0 until be.inventory.slotCount).any { !be.inventory.getStackInSlot(it).isEmpty })
            is SkilletBlockEntity ->
                StoveTop(Ware.SKILLET, !be.storedStack.isEmpty)
            else -> StoveTop(null, false, hasGrillAbove(kitchen, stove))
        }
    }

    /** Whether [stove] has nothing on top and its own grill is empty. */
    private fun hasGrillAbove(kitchen: Kitchen, stove: BlockPos): Boolean {
        if (!kitchen.level.getBlockState(stove.above()).isAir)
            return false
        // Finds this stove's own entry in kitchen.stoves, so a position that is not in the list
        // gives false.
        return kitchen.stoves.any { (pos, grill) -> pos == stove && grill.isEmpty }
    }

    private fun wareOf(stack: ItemStack): Ware? {
        // Non-block items and blocks other than pots and skillets map to null, so the shelf set
        // and fromShelf both skip them.
        val block = (stack.item as? BlockItem)?.block
        return when (block) {
            is CookingPotBlock -> Ware.POT
            is SkilletBlock -> Ware.SKILLET
            else -> null
        }
    }

    private fun putOn(ctx: WorkContext, stove: BlockPos, ware: Ware): Boolean {
        val item = fromShelf(ctx, ware) ?: return false
        place(ctx, stove, item)
        return true
    }

    private fun takeOff(ctx: WorkContext, stove: BlockPos): Boolean {
        val above = stove.above()
        val item = asItem(ctx, stove) ?: return false
        // A non-empty stack back from insert is what did not fit. The block is removed only after
        // the item is stored, so a failed insert leaves the piece on the stove.
        if (!ShelfAccess.insert(ctx.level, ctx.shelf, item).isEmpty)
            return false // no room — leave it on the stove
        ctx.level.removeBlock(above, false)
        return true
    }

    private fun swap(ctx: WorkContext, stove: BlockPos, ware: Ware): Boolean {
        // if the shelf has no room for the current piece, the new one goes back
        val down = asItem(ctx, stove) ?: return false
        val up = fromShelf(ctx, ware) ?: return false
        // The current piece is shelved first. If that fails, the piece already taken from the
        // shelf is inserted back and nothing on the stove changes.
        if (!ShelfAccess.insert(ctx.level, ctx.shelf, down).isEmpty) {
            ShelfAccess.insert(ctx.level, ctx.shelf, up)
            return false
        }
        ctx.level.removeBlock(stove.above(), false)
        place(ctx, stove, up)
        return true
    }

    /** The cookware on [stove] as an item; a skillet keeps its own item stack when it has one. */
    private fun asItem(ctx: WorkContext, stove: BlockPos): ItemStack? {
        val above = stove.above()
        val block = ctx.level.getBlockState(above).block
        if (block !is CookingPotBlock && block !is SkilletBlock)
            return null
        val be = ctx.level.getBlockEntity(above) as? SkilletBlockEntity
        // Only a skillet entity can supply its own stack. A pot, or a skillet whose stack is
        // empty, becomes a plain item of its block.
        val filled = be?.getSkilletAsItem()?.takeIf { !it.isEmpty }?.copy()
        return filled ?: ItemStack(block.asItem())
    }

    /** Takes one piece of cookware of this class off the shelf. */
    private fun fromShelf(ctx: WorkContext, ware: Ware): ItemStack? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // Picks the first slot in container order whose item maps to this class, removes one from
        // it and marks the shelf changed. Returns null when there is no shelf, no match, or the
        // removal comes back empty.
        val slot = (0 until shelf.containerSize).firstOrNull { wareOf(shelf.getItem(it)) == ware } ?: return null
        val taken = shelf.removeItem(slot, 1)
        shelf.setChanged()
        return taken.takeUnless { it.isEmpty }
    }

    /** Sets the piece on the stove; a skillet also gets the item stack. */
    private fun place(ctx: WorkContext, stove: BlockPos, item: ItemStack) {
        // The cast holds because every stack passed here comes from fromShelf, which only returns
        // pot or skillet block items.
        val block = (item.item as BlockItem).block
        val top = stove.above()
        // The default state is shaped against its neighbours before it is set. A skillet's new
        // block entity then receives the stack through Skillets.setItem.
        ctx.level.setBlockAndUpdate(top, Block.updateFromNeighbourShapes(block.defaultBlockState(), ctx.level, top))
        (ctx.level.getBlockEntity(top) as? SkilletBlockEntity)?.let { Skillets.setItem(it, item) }
    }
}
