/*
 * Shortcuts for block entity setup: the immovable push reaction under another name, and a builder
 * for single-block entity types.
 */
package dev.garnorio.vaw.more.world

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.PushReaction

/** Entity, Blocks (and friends) helpers */
object EntityBlocks {
    val IMMOVABLE = PushReaction.IMMOVEABLE

    /**
     * The lambda adapts the Kotlin factory for the type's constructor, and the resulting type
     * accepts only the given block.
     */
    fun <T: BlockEntity> type(block: Block, factory: (BlockPos, BlockState) -> T): BlockEntityType<T> =
        BlockEntityType({ pos, state -> factory(pos, state) }, setOf(block))
}
