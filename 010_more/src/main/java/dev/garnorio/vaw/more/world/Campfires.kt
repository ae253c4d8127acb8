package dev.garnorio.vaw.more.world

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.state.BlockState

object Campfires {
    /**
     * Forwards to the vanilla CampfireBlock.dowse. The causing entity may be null when no entity
     * caused it.
     */
    fun douse(by: Entity?, level: LevelAccessor, pos: BlockPos, state: BlockState) =
        CampfireBlock.dowse(by, level, pos, state)
}
