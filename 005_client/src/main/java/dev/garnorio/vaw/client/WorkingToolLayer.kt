package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.npc.VillagerModel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.VillagerRenderer
import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.core.Holder
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.npc.villager.VillagerData
import net.minecraft.world.entity.npc.villager.VillagerProfession
import org.joml.Matrix4f

/**
 * Draws the villager's working tool in its hand, and the villager's arms
 * apart while it rests.
 */
internal class WorkingToolLayer(
    private val renderer: VillagerRenderer,
    private val arms: VillagerArmsModel,
) : RenderLayer<VillagerRenderState, VillagerModel>(renderer) {
    // Skin stacks cached per base texture and villager data.
    private val skins = HashMap<Pair<Identifier, VillagerData>, List<Identifier>>()

    // Scratch matrix for the resting arms' transform relative to the incoming pose.
    private val modelFrame = Matrix4f()

    override fun submit(
        poseStack: PoseStack,
        collector: SubmitNodeCollector,
        lightCoords: Int,
        state: VillagerRenderState,
        yRot: Float,
        xRot: Float,
    ) {
        if (!WorkingTools.inHands(state)) {
            // No tool in hand: only draw the arms when the rest pose holds them apart.
            if (RestPoses.armsApart(state)) restingArms(poseStack, collector, lightCoords, state)
            return
        }
        // These returns come before pushPose, so the stack is never left unbalanced.
        val tool = state.getData(WorkingTools.TOOL) ?: return
        val hand = state.getData(WorkingTools.HAND) ?: return
        val root = parentModel.root()

        poseStack.pushPose()
        val packArm = PackArms.find(root, hand.mainArm)
        if (packArm != null) {
            // Walk the pack arm's ancestor chain into its space.
            packArm.path.forEach { it.translateAndRotate(poseStack) }
            grip(poseStack, packArm.part, hand.mainArm)
        } else {
            // No pack arm: move into the body's space and draw our own arms model.
            root.translateAndRotate(poseStack)
            // A root without a "body" child keeps the arms in root space.
            if (root.hasChild(BODY)) root.getChild(BODY).translateAndRotate(poseStack)
            // Invisible villagers get only the tool, no arms.
            if (!state.isInvisible) {
                // The index i is each skin's place in the list, so overlays follow the base; -1 is
                // opaque white in ARGB, leaving the textures untinted.
                textures(state).forEachIndexed { i, texture ->
                    renderColoredCutoutModel(arms, texture, poseStack, collector, lightCoords, state, -1, i)
                }
            }
            // Pose the arms model before taking the arm's transform.
            arms.setupAnim(state)
            val arm = arms.arm(hand.mainArm)
            arm.translateAndRotate(poseStack)
            grip(poseStack, arm, hand.mainArm)
        }

        val offset = ToolOffsets.current
        poseStack.translate(offset.x, offset.y, offset.z)
        poseStack.turn(Axis.XP, Math.toRadians(offset.rotX.toDouble()).toFloat())
        poseStack.turn(Axis.YP, Math.toRadians(offset.rotY.toDouble()).toFloat())
        poseStack.turn(Axis.ZP, Math.toRadians(offset.rotZ.toDouble()).toFloat())
        // Scaling comes last, so it sizes only the tool and not the offset translation or the
        // grip.
        poseStack.scale(offset.scale, offset.scale, offset.scale)
        tool.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor)

        poseStack.popPose()
    }

    private fun restingArms(
        poseStack: PoseStack,
        collector: SubmitNodeCollector,
        lightCoords: Int,
        state: VillagerRenderState,
    ) {
        val root = parentModel.root()
        // Only for visible villagers without pack arms.
        if (state.isInvisible || PackArms.find(root, HumanoidArm.RIGHT) != null) return

        // Capture the incoming pose before any part transforms are applied, or the relative
        // transform below would come out as identity.
        modelFrame.set(poseStack.last().pose())

        poseStack.pushPose()
        root.translateAndRotate(poseStack)
        if (root.hasChild(BODY)) root.getChild(BODY).translateAndRotate(poseStack)

        // The arms reach back using the body's transform relative to the incoming pose.
        if (!RestPoses.lying(state)) {
            // invert() and mul() both work in place on the scratch matrix, so local is modelFrame
            // itself: inverse(incoming) × body. Line 96 resets it on every call.
            val local = modelFrame.invert().mul(poseStack.last().pose())
            arms.reachBack(state, local) { x, z -> RestPoses.dropAt(state, x, z) }
        }
        textures(state).forEachIndexed { i, texture ->
            renderColoredCutoutModel(arms, texture, poseStack, collector, lightCoords, state, -1, i)
        }
        poseStack.popPose()
    }

    /** Moves to the grip point of the arm and turns the held item to point along it. */
    private fun grip(poseStack: PoseStack, arm: ModelPart, side: HumanoidArm) {
        val own = arm.ownCubes
        if (own.isEmpty()) {
            // An arm with no cubes of its own has no bounds to measure, so a fixed grip point is
            // used, mirrored in X by side.
            poseStack.translate(if (side == HumanoidArm.LEFT) 1f / 16f else -1f / 16f, 10f / 16f, -2f / 16f)
        } else {
            // Centre of the cubes across X, at their far end in Y and front face in Z.
            val xMin = own.minOf { it.minX }; val xMax = own.maxOf { it.maxX }
            // Model units are pixels, so dividing by 16 gives blocks; cubes spanning X -3..1 give
            // a centre of -1, which is -1/16.
            val x = (xMin + xMax) / 2f / 16f
            poseStack.translate(x, own.maxOf { it.maxY } / 16f, own.minOf { it.minZ } / 16f)
        }
        // The order matters. The -90° turn about X comes first, then the 180° turn about Y.
        poseStack.turn(Axis.XP, -Math.PI.toFloat() / 2f)
        poseStack.turn(Axis.YP, Math.PI.toFloat())
    }

    /** The skins the arms model is drawn with – base first, then the overlays. */
    private fun textures(state: VillagerRenderState): List<Identifier> {
        val base = renderer.getTextureLocation(state)
        // Without villager data there is no cache entry, so the base skin alone is drawn.
        val data = state.villagerData ?: return listOf(base)
        return skins.getOrPut(base to data) { build(base, data) }
    }

    private fun build(base: Identifier, data: VillagerData): List<Identifier> {
        val textures = mutableListOf(base)
        overlay("type", data.type())?.let { textures += it }
        val profession = data.profession()
        // No profession overlay for jobless villagers; nitwits get one but no level badge.
        if (!profession.`is`(VillagerProfession.NONE)) {
            overlay("profession", profession)?.let { textures += it }
            if (!profession.`is`(VillagerProfession.NITWIT)) {
                textures += Identifier.withDefaultNamespace(
                    "textures/entity/villager/profession_level/" +
                        // Levels outside the known range fall onto the nearest badge.
                        LEVELS[Mth.clamp(data.level(), 1, LEVELS.size) - 1] + ".png",
                )
            }
        }
        return textures
    }

    /**
     * A holder with no key gives null, and that overlay is skipped. The key's namespace is kept
     * and only the path is rewritten.
     */
    private fun overlay(folder: String, holder: Holder<*>): Identifier? = holder.unwrapKey()
        .map { it.identifier().withPath { p -> "textures/entity/villager/$folder/$p.png" } }
        .orElse(null)

    private fun PoseStack.turn(axis: Axis, radians: Float) {
        rotate(axis, radians)
    }

    private companion object {
        const val BODY = "body"
        val LEVELS = listOf("stone", "iron", "gold", "emerald", "diamond")
    }
}
