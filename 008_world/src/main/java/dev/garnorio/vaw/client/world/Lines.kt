/*
 * Gives line rendering the client window's suggested line width and a helper that rotates a pose
 * stack.
 */
package dev.garnorio.vaw.client.world

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import org.joml.Quaternionfc

object Lines {
    fun width(): Float {
        // Read anew on each call, so the width follows the current window state.
        return Minecraft.getInstance().gameRenderer.gameRenderState.windowRenderState.appropriateLineWidth
    }

    fun turn(poseStack: PoseStack, rotation: Quaternionfc) {
        poseStack.mulPose(rotation)
    }
}
