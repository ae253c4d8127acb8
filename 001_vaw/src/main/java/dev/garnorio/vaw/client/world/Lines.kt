/*
 * Gives the current window's line width from the game renderer state and rotates a pose stack by a
 * quaternion.
 */
package dev.garnorio.vaw.client.world

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import org.joml.Quaternionfc

object Lines {
    fun width(): Float =
        Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState.appropriateLineWidth

    fun turn(poseStack: PoseStack, rotation: Quaternionfc) {
        poseStack.mulPose(rotation)
    }
}
