/*
 * Exposes the campfire block's static dowse routine through a single method that forwards its
 * entity, level, position and state.
 */
package dev.garnorio.vaw.afterwork.world

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.state.BlockState

object CampfireCompat {

    fun douse(by: Entity?, level: LevelAccessor, pos: BlockPos, state: BlockState) {
        // Arguments pass through unchanged, so a null entity reaches dowse as null.
        CampfireBlock.dowse(by, level, pos, state)
    }
}
