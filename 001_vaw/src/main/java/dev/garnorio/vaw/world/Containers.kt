package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.hauling.Hauling
import dev.garnorio.vaw.logic.hauling.Waiting
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.CompoundContainer
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.ChestBlock

/**
 * Helpers for finding containers in the world and moving items into them.
 */
object Containers {

    /**
     * The container a block position refers to, if there is one there.
     *
     * A chest yields its full container, both halves when it is a double.
     */
    fun at(level: ServerLevel, pos: BlockPos): Container? {
        if (!level.isLoaded(pos)) return null
        val state = level.getBlockState(pos)
        val block = state.block
        return if (block is ChestBlock) ChestBlock.getContainer(block, state, level, pos, true)
        else level.getBlockEntity(pos) as? Container
    }

    /** The list as one container — or nothing at all when it is empty. */
    fun joined(containers: List<Container>): Container? = containers.reduceOrNull(::CompoundContainer)

    /** Whether any slot has room for at least part of the stack. */
    fun hasRoomFor(container: Container, stack: ItemStack): Boolean = (0 until container.containerSize).any { roomIn(container, it, stack) > 0 }

    /** Puts a stack in, and returns what is left over — nothing when it fitted. */
    fun insert(container: Container, stack: ItemStack): ItemStack {
        var changed = false
        // Matching stacks first, then empty slots.
        for (join in listOf(true, false)) {
            for (slot in 0 until container.containerSize) {
                if (stack.isEmpty) break
                val current = container.getItem(slot)
                // The first pass only tops up occupied slots, and the second only fills empty
                // ones.
                if (current.isEmpty == join) continue
                // With a stack of 40 and a slot holding 50 of a 64 limit, 14 go in and 26 remain.
                val put = minOf(stack.count, roomIn(container, slot, stack))
                if (put <= 0) continue
                // The caller's stack is shrunk in place, and any leftover returned is that same
                // object.
                if (join) { current.grow(put); stack.shrink(put) }
                else container.setItem(slot, stack.split(put))
                changed = true
            }
        }
        // setChanged is called once, and only if some slot actually changed.
        if (changed) container.setChanged()
        return if (stack.isEmpty) ItemStack.EMPTY else stack
    }

    /** How much of the stack this slot has room for — nothing it may not hold. */
    private fun roomIn(container: Container, slot: Int, stack: ItemStack): Int {
        if (stack.isEmpty || !container.canPlaceItem(slot, stack)) return 0
        val current = container.getItem(slot)
        return when {
            // An empty slot takes up to the container's limit for this stack.
            current.isEmpty -> container.getMaxStackSize(stack)
            !ItemStack.isSameItemSameComponents(current, stack) -> 0
            else -> container.getMaxStackSize(current) - current.count
        }
    }

    /**
     * The items in this container that [Hauling.takes] accepts.
     */
    fun haulable(container: Container, workingHours: Boolean): Set<Item> {
        // Counts are merged by item alone, ignoring components. The stack size comes from the
        // first stack seen.
        val piled = linkedMapOf<Item, Waiting>()
        for (slot in 0 until container.containerSize) {
            val stack = container.getItem(slot)
            if (stack.isEmpty) continue
            val rack = piled[stack.item]
            // Slots of 64, 64 and 10 of one item give Waiting(138, 64).
            piled[stack.item] = Waiting((rack?.count ?: 0) + stack.count, rack?.stackSize ?: stack.maxStackSize)
        }
        // True when at least one slot is empty.
        val freeSlot = !isFull(container)
        return piled.filterValues { Hauling.takes(it, freeSlot, workingHours) }.keys
    }

    /** Is there anything here worth hauling? */
    fun worthHauling(container: Container, workingHours: Boolean): Boolean = haulable(container, workingHours).isNotEmpty()

    /** Has every slot something in it? */
    fun isFull(container: Container): Boolean = (0 until container.containerSize).all { !container.getItem(it).isEmpty }
}
