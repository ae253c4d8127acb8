package dev.garnorio.vaw.addon

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack

/**
 * Describes which items a family's station takes and how much of them.
 */
@AddOnApi
interface PantryRule {
    /** Whether [station] accepts [stack]. */
    fun accepts(level: ServerLevel, station: BlockPos, stack: ItemStack): Boolean

    /** The most of [stack] to keep at [station]; a full stack by default. */
    fun most(level: ServerLevel, station: BlockPos, stack: ItemStack): Int = stack.maxStackSize

    /** Positions joined to [station]; none by default. */
    fun joined(level: ServerLevel, station: BlockPos): List<BlockPos> = emptyList()

    /** The cooked share for [raw] and [cooked] at [station]; null by default. */
    fun cookedShare(level: ServerLevel, station: BlockPos, raw: ItemStack, cooked: ItemStack): Double? = null
}
