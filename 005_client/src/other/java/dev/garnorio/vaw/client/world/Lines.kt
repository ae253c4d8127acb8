/*
 * Reads the line width held by the game renderer's window render state and rotates a pose stack's
 * current pose.
 */
package dev.garnorio.vaw.client.world

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import org.joml.Quaternionfc

object Lines {
    fun width(): Float =
        Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState.appropriateLineWidth

    fun turn(poseStack: PoseStack, rotation: Quaternionfc) {
        poseStack.rotate(rotation)
    }
}
