package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.hauling.Hauling
import dev.garnorio.vaw.logic.hauling.Waiting
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.ChestBlock
import net.minecraft.world.level.block.entity.HopperBlockEntity

/**
 * Container IO, kept out of [Hauling] so that its decisions stay free of everything but data.
 */
object Containers {

    /** The container at [pos], if there is one and it is loaded. */
    fun at(level: ServerLevel, pos: BlockPos): Container? {
        // An unloaded position yields null without reading its block.
        if (!level.isLoaded(pos)) return null
        val state = level.getBlockState(pos)
        val block = state.block
        // Going through the chest block returns a double chest as one container.
        if (block is ChestBlock) return ChestBlock.getContainer(block, state, level, pos, true)
        return level.getBlockEntity(pos) as? Container
    }

    /**
     * Whether some slot can take at least one of [stack]: an empty one, or one holding the same
     * thing with room in it.
     */
    fun hasRoomFor(container: Container, stack: ItemStack): Boolean =
        (0 until container.containerSize).any { slot ->
            val present = container.getItem(slot)
            // getMaxStackSize(present) applies the container's limit together with the item's own.
            // For example, 63 of 64 still counts as room.
            present.isEmpty || (ItemStack.isSameItemSameComponents(present, stack) &&
                present.count < container.getMaxStackSize(present))
        }

    /**
     * Puts [stack] into the container the way a hopper would. Whatever will not fit is in the
     * returned stack.
     */
    fun insert(container: Container, stack: ItemStack): ItemStack =
        HopperBlockEntity.addItem(null, container, stack, null)

    /**
     * The items in this container that [Hauling.takes] considers worth hauling, judged on their
     * counts summed over all slots.
     */
    fun haulable(container: Container, workingHours: Boolean): Set<Item> {
        // Linked, so the returned items keep the order in which their slots were first seen.
        val waiting = LinkedHashMap<Item, Waiting>()
        for (slot in 0 until container.containerSize) {
            val stack = container.getItem(slot)
            if (stack.isEmpty) continue
            val seen = waiting[stack.item]
            // Counts add up across slots, and the stack size comes from the first stack seen. For
            // example, 20 and 30 wheat in two slots give Waiting(50, 64).
            waiting[stack.item] = Waiting(
                (seen?.count ?: 0) + stack.count,
                seen?.stackSize ?: stack.maxStackSize
            )
        }
        // One free-slot answer is computed for the whole container and shared by every item.
        val hasFreeSlot = !isFull(container)
        return waiting.filterValues { Hauling.takes(it, hasFreeSlot, workingHours) }.keys
    }

    /** Whether this container is worth sending someone to at all. */
    fun worthHauling(container: Container, workingHours: Boolean): Boolean =
        haulable(container, workingHours).isNotEmpty()

    /** Whether the container has no empty slot left. */
    fun isFull(container: Container): Boolean =
        (0 until container.containerSize).all { !container.getItem(it).isEmpty }
}
