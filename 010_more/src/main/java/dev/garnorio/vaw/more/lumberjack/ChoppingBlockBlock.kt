/*
 * This is the chopping block's block class, which owns a ChoppingBlockEntity. The entity is drawn
 * with the invisible render shape, so no ordinary block model is shown for it. On the server it
 * installs a ticker that makes each entity refresh its shown axe once every REFRESH_TICKS game
 * ticks, with the tick chosen by the block's position.
 */
package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.more.world.SimpleEntityBlock

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityTicker
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState

class ChoppingBlockBlock(properties: BlockBehaviour.Properties) :
    SimpleEntityBlock(properties, ::ChoppingBlockBlock) {

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity =
        ChoppingBlockEntity(pos, state)

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.INVISIBLE

    override fun <T : BlockEntity?> getTicker(
        level: Level,
        state: BlockState,
        type: BlockEntityType<T>,
    ): BlockEntityTicker<T>? {
        // Clients get no ticker. They only see the axe through the update packet that refresh
        // sends.
        if (level !is ServerLevel) return null
        // floorMod keeps the offset in 0..19 even when the packed position is negative. A block
        // whose asLong is -3 gets offset 17, so it refreshes at game times 17, 37, 57 and so on.
        return BaseEntityBlock.createTickerHelper(
            type,
            ChoppingBlock.ENTITY,
            BlockEntityTicker { tickLevel, _, _, entity ->
                // Staggered by position so refreshes spread across ticks.
                if (tickLevel.gameTime % REFRESH_TICKS == Math.floorMod(entity.blockPos.asLong(), REFRESH_TICKS)) {
                    entity.refresh(tickLevel as ServerLevel)
                }
            },
        )
    }

    /**
     * Raising this value makes the shown axe slower to follow the villager's tools, but it lowers
     * how often villagers are searched for.
     */
    private companion object {
        // Ticks between refreshes of the shown axe.
        const val REFRESH_TICKS = 20L
    }
}
