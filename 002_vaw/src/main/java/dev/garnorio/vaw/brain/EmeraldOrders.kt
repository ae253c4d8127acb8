package dev.garnorio.vaw.brain

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Puts a stack on a shelf. When the shelf can't take all of it, the shelf's emeralds are
 * moved out by [stash] (and [carry] for what the chests can't hold) to free their slot,
 * and the rest of the stack is inserted again. Returns what is still left over.
 */
object EmeraldOrders {
    fun restock(
        level: ServerLevel,
        shelf: BlockPos,
        station: BlockPos,
        profession: Profession,
        stack: ItemStack,
        carry: ((ItemStack) -> ItemStack)?,
    ): ItemStack {
        val left = ShelfAccess.insert(level, shelf, stack)
        if (left.isEmpty) return left
        val container = ShelfAccess.at(level, shelf) ?: return left
        // Only the first emerald slot is freed. With no emeralds on the shelf, the leftover comes
        // back as it is.
        val slot = (0 until container.containerSize).firstOrNull { container.getItem(it).`is`(Items.EMERALD) }
            ?: return left
        val emeralds = container.getItem(slot)
        // The slot is emptied before stashing, so nothing is held in two places at once.
        container.setItem(slot, ItemStack.EMPTY)
        val stashed = stash(level, station, profession, emeralds)
        // Carry only sees what the chests and the workstation could not take. A null carry keeps
        // that remainder here.
        val unplaced = if (stashed.isEmpty) stashed else carry?.invoke(stashed) ?: stashed
        if (!unplaced.isEmpty) {
            // Whatever emeralds could not be placed goes back into its slot, so none are lost. The
            // stack's leftover is then returned without another insert.
            container.setItem(slot, unplaced)
            return left
        }
        container.setChanged()
        // Retries only the leftover, now that the emerald slot is free.
        return ShelfAccess.insert(level, shelf, left)
    }

    /**
     * Bank emeralds in the buffer/terminal chests the binding names, then in the
     * workstation itself when it is a container. Returns what didn't fit.
     */
    private fun stash(level: ServerLevel, station: BlockPos, profession: Profession, emeralds: ItemStack): ItemStack {
        var left = emeralds
        // An unbound station has no chests, so only the workstation fallback can take emeralds.
        val chests = (BindingService.resolve(level, profession, station.toPos()) as? Binding.Bound)?.chests
            ?: emptyList()
        val bound = chests.filter {
            it.role == ChestRole.BUFFER || it.role == ChestRole.TERMINAL
        }
        for (chest in bound) {
            if (left.isEmpty) break
            val container = Containers.at(level, chest.pos.toBlockPos()) ?: continue
            left = Containers.insert(container, left)
        }
        // The workstation is used only after the bound chests, and only when its block is tagged
        // as a container.
        if (!left.isEmpty && level.getBlockState(station).`is`(VawTags.WORKSTATION_CONTAINERS)) {
            val container = Containers.at(level, station)
            if (container != null) left = Containers.insert(container, left)
        }
        return left
    }
}
