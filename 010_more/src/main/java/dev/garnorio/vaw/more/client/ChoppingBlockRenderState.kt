/*
 * Carries the data for drawing a chopping block: an optional log block state, the axe's item
 * render state and the axe's light value.
 */
package dev.garnorio.vaw.more.client

import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import net.minecraft.client.renderer.item.ItemStackRenderState

class ChoppingBlockRenderState : BlockEntityRenderState() {
    var log: MovingBlockRenderState? = null

    val axe = ItemStackRenderState()

    var axeLight = 0
}
