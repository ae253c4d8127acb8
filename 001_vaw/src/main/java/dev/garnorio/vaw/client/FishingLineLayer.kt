/*
 * Draws the line that FishingLines.extract stored in the render state, or nothing when that entry
 * is null. The pose is reset so everything is placed in world space relative to the camera, origin
 * at the bobber. A camera-facing quad is drawn for the bobber first. Then a curve of STEPS
 * segments runs up to the rod tip.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.garnorio.vaw.client.world.Lines
import net.minecraft.client.Minecraft
import net.minecraft.client.model.npc.VillagerModel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth

/**
 * Draws a casting Fisherman's line: a sagging curve from the tip of his rod out to the bobber
 * drifting on the water, and the bobber itself.
 */
class FishingLineLayer(
    parent: RenderLayerParent<VillagerRenderState, VillagerModel>,
) : RenderLayer<VillagerRenderState, VillagerModel>(parent) {

    override fun submit(
        poseStack: PoseStack,
        collector: SubmitNodeCollector,
        lightCoords: Int,
        state: VillagerRenderState,
        yRot: Float,
        xRot: Float,
    ) {
        // The entry is null while the villager isn't cast or is a baby.
        val line = state.getData(FishingLines.LINE) ?: return
        val camera = Minecraft.getInstance().entityRenderDispatcher.camera ?: return
        val eye = camera.position()

        // setIdentity drops the villager's model transform, so world positions minus the camera
        // eye become draw positions; the pop below restores it.
        poseStack.pushPose()
        // Work in camera-relative world space, starting at the bobber
        poseStack.setIdentity()
        poseStack.translate(line.bobber.x - eye.x, line.bobber.y - eye.y, line.bobber.z - eye.z)

        poseStack.pushPose()
        // Half-size bobber, turned to face the camera
        poseStack.scale(0.5f, 0.5f, 0.5f)
        // The bobber texture is drawn with back-face culling, so the quad must face the camera to
        // be seen.
        Lines.turn(poseStack, camera.rotation())
        collector.submitCustomGeometry(poseStack, BOBBER) { pose, buffer ->
            corner(buffer, pose, line.light, 0f, 0, 0, 1)
            corner(buffer, pose, line.light, 1f, 0, 1, 1)
            corner(buffer, pose, line.light, 1f, 1, 1, 0)
            corner(buffer, pose, line.light, 0f, 1, 0, 0)
        }
        poseStack.popPose()

        // The line starts a quarter block above the bobber so it doesn't disappear in the water
        val dx = (line.tip.x - line.bobber.x).toFloat()
        // string() starts the curve at y 0.25, so subtracting 0.25 here makes the end at a = 1
        // land exactly on the tip.
        val dy = (line.tip.y - line.bobber.y - 0.25).toFloat()
        val dz = (line.tip.z - line.bobber.z).toFloat()
        val width = Lines.width()

        // The lines render type takes vertices in pairs, so each segment adds the point at a and
        // the point at b, each with its normal aimed at the other.
        collector.submitCustomGeometry(poseStack, RenderTypes.lines()) { pose, buffer ->
            for (step in 0 until STEPS) {
                val a = step.toFloat() / STEPS
                val b = (step + 1).toFloat() / STEPS
                string(dx, dy, dz, buffer, pose, a, b, width)
                string(dx, dy, dz, buffer, pose, b, a, width)
            }
        }

        poseStack.popPose()
    }

    private fun corner(
        buffer: VertexConsumer,
        pose: PoseStack.Pose,
        light: Int,
        x: Float,
        y: Int,
        u: Int,
        v : Int,
    ) {
        // Subtracting 0.5 centres the unit quad on the bobber; v runs opposite to y so the texture
        // stands upright.
        buffer.addVertex(pose, x - 0.5f, y - 0.5f, 0f)
            .setColor(-1)
            .setUv(u.toFloat(), v.toFloat())
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0f, 1f, 0f)
    }

    private fun string(
        dx: Float,
        dy: Float,
        dz: Float,
        buffer: VertexConsumer,
        pose: PoseStack.Pose,
        a: Float,
        next: Float,
        width: Float,
    ) {
        val x = dx * a
        // (a² + a) / 2 is 0 at a = 0, 1 at a = 1 and 0.375 at a = 0.5, so a tip above the bobber
        // gives a line sagging below the straight chord.
        val y = 0.25f + dy * (a * a + a) * 0.5f
        val z = dz * a
        var nx = dx * next - x
        var ny = 0.25f + dy * (next * next + next) * 0.5f - y
        var nz = dz * next - z
        // Dividing by the length gives a unit direction toward the paired point.
        val length = Mth.sqrt(nx * nx + ny * ny + nz * nz)
        nx /= length
        ny /= length
        nz /= length
        buffer.addVertex(pose, x, y, z)
            .setColor(-0x1000000)
            .setNormal(pose, nx, ny, nz)
            .setLineWidth(width)
    }

    private companion object {
        const val STEPS = 16

        val BOBBER: RenderType = RenderTypes.entityCutoutCull(
            Identifier.withDefaultNamespace("textures/entity/fishing/fishing_hook.png"),
        )
    }
}
