package dev.garnorio.vaw.more.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.core.BlockPos
import net.minecraft.util.LightCoordsUtil
import net.minecraft.world.level.BlockAndLightGetter

/**
 * The small set of render calls the mod's block entity renderer needs, kept in
 * one place.
 */
object Rendering {

    /**
     * Submits a block rendered outside its level, from the given state.
     */
    fun submitBlock(collector: SubmitNodeCollector, poseStack: PoseStack, block: MovingBlockRenderState) {
        collector.submitMovingBlock(poseStack, block, 0)
    }

    /**
     * Takes degrees, not radians, and rotates about the origin of the current pose.
     */
    fun rotate(poseStack: PoseStack, axis: Axis, degrees: Float) {
        poseStack.rotateDegrees(axis, degrees)
    }

    /**
     * Packed block and sky light at pos, in the form item submission expects.
     */
    fun light(level: BlockAndLightGetter, pos: BlockPos): Int = LightCoordsUtil.getLightCoords(level, pos)
}
