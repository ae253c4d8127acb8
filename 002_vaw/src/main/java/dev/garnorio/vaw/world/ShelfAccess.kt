package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.shelf.ShelfSnapshot

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.entity.ShelfBlockEntity

/**
 * Thin wrappers over a shelf block entity for the marauder. All mutation goes
 * through the loaded block entity, never a chunk scan.
 */
object ShelfAccess {

    /** The shelf block entity at [pos] in a loaded chunk, or null when unloaded or not a shelf. */
    fun at(level: ServerLevel, pos: BlockPos): ShelfBlockEntity? = when {
        // An unloaded position yields null before any block entity lookup.
        !level.isLoaded(pos) -> null
        else -> level.getBlockEntity(pos) as? ShelfBlockEntity
    }

    /** The shelf as a logic snapshot, plus the kinds of the non-empty held tools. */
    fun snapshot(level: ServerLevel, pos: BlockPos, heldTools: List<ItemStack> = emptyList()): ShelfSnapshot? {
        val shelf = at(level, pos) ?: return null
        // Empty slots map to null, so slot positions are preserved.
        return ShelfSnapshot(
            slots = shelf.items.map(ItemStack::toStack),
            catalog = McItemCatalog,
            held = heldTools.filterNot(ItemStack::isEmpty).map(ItemStack::kind),
        )
    }

    /** Merge [stack] into the shelf; returns the leftover (empty when fully absorbed). */
    fun insert(level: ServerLevel, pos: BlockPos, stack: ItemStack): ItemStack {
        val shelf = at(level, pos) ?: return stack
        // The caller's stack is never modified; the leftover returned is a copy.
        var left = stack.copy()
        // Two passes: merge into existing same-type stacks first, then fill empties —
        // filling empties first would fragment one kind across many partial slots.
        for (pass in 0..1) {
            for (slot in 0 until shelf.containerSize) {
                if (left.isEmpty) break
                val current = shelf.getItem(slot)
                // The limit is asked per stack, so the shelf's own cap applies.
                val maxStack = shelf.getMaxStackSize(left)
                if (pass == 0 && ItemStack.isSameItemSameComponents(current, left) && current.count < maxStack) {
                    val move = minOf(left.count, maxStack - current.count)
                    // The slot's stack is grown in place, then set back so the shelf registers the
                    // change.
                    current.grow(move)
                    left.shrink(move)
                    shelf.setItem(slot, current)
                } else if (pass == 1 && current.isEmpty) {
                    // split takes items out of left: with 70 left and a limit of 64, the slot gets
                    // 64 and 6 remain.
                    shelf.setItem(slot, left.split(minOf(left.count, maxStack)))
                }
            }
        }
        return left
    }

    /**
     * Remove up to [count] items for which [matching] holds, optionally leaving
     * one in each matching slot. Returns the extracted stacks.
     */
    fun take(
        level: ServerLevel,
        pos: BlockPos,
        count: Int,
        keepLast: Boolean,
        matching: (ItemStack) -> Boolean,
    ): List<ItemStack> = take(level, pos, count, { keepLast }, matching)

    /**
     * As above, but whether a slot keeps its last item is decided per stack by [keeps].
     */
    fun take(
        level: ServerLevel,
        pos: BlockPos,
        count: Int,
        keeps: (ItemStack) -> Boolean,
        matching: (ItemStack) -> Boolean,
    ): List<ItemStack> {
        val shelf = at(level, pos) ?: return emptyList()
        val out = mutableListOf<ItemStack>()
        // A count of zero or less takes nothing.
        var remaining = count
        for (slot in 0 until shelf.containerSize) {
            if (remaining <= 0) break
            val current = shelf.getItem(slot)
            if (current.isEmpty || !matching(current)) continue
            // When keeping, a slot of 5 yields at most 4, and a slot of 1 yields nothing.
            val keep = if (keeps(current)) 1 else 0
            val available = maxOf(0, current.count - keep)
            val take = minOf(remaining, available)
            if (take <= 0) continue
            // removeItem returns the removed items as a separate stack.
            out += shelf.removeItem(slot, take)
            remaining -= take
        }
        return out
    }
}
