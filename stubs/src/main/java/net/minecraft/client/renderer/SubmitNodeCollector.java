// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: only what this project uses (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Where renderers hand in what to draw this frame. */
public interface SubmitNodeCollector {
    /** Geometry written by {@code renderer} with the given render type, at the stack's current pose. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /** A block drawn outside its level, at the stack's current pose. */
    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState block, int outlineColor);

    /** Writes vertices for one pose into a buffer. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
