/*
 * Draws a villager's working tool in its main hand and, when needed, an arm to hold it. Each frame
 * it either follows an arm part found by PackArms or, failing that, draws VillagerArmsModel with
 * the villager's layered skin textures and uses its posed arm. grip then moves to the hand's end,
 * ToolOffsets.current adds configured adjustments, and the tool's item state is submitted. Texture
 * lists are built once per skin and villager data pair and kept in skins.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import kotlin.Pair
import kotlin.math.PI
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.npc.VillagerModel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.VillagerRenderer
import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.item.ItemStackRenderState
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.core.Holder
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.util.Mth
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.npc.villager.VillagerData
import net.minecraft.world.entity.npc.villager.VillagerProfession

class WorkingToolLayer(
    private val renderer: VillagerRenderer,
    private val arms: VillagerArmsModel,
) : RenderLayer<VillagerRenderState, VillagerModel>(renderer) {
    /**
     * Keyed by skin plus villager data so each combination builds its overlay list once.
     */
    private val skins = HashMap<Pair<Identifier, VillagerData>, List<Identifier>>()

    override fun submit(
        poseStack: PoseStack,
        collector: SubmitNodeCollector,
        lightCoords: Int,
        state: VillagerRenderState,
        yRot: Float,
        xRot: Float,
    ) {
        // All three guards return before pushPose, so the stack stays balanced.
        if (!WorkingTools.inHands(state)) return
        val tool = state.getData(WorkingTools.TOOL) ?: return
        val hand = state.getData(WorkingTools.HAND) ?: return

        val root = parentModel.root()
        poseStack.pushPose()

        // With a pack arm, every part in its path is applied in order, then the grip is taken from
        // pack.part.
        val pack = PackArms.find(root, hand.mainArm)
        if (pack != null) {
            for (part in pack.path) part.translateAndRotate(poseStack)
            grip(poseStack, pack.part, hand.mainArm)
        } else {
            // Fallback: apply the root and body transforms so the arms model sits where the body
            // is.
            root.translateAndRotate(poseStack)
            if (root.hasChild(BODY)) root.getChild(BODY).translateAndRotate(poseStack)
            // Invisible villagers still show the tool, but no arms are drawn.
            if (!state.isInvisible) {
                // Skin, type, profession and level textures are drawn one pass each in list order
                // with an untinted colour of -1.
                for ((layer, texture) in textures(state).withIndex()) {
                    RenderLayer.renderColoredCutoutModel(arms, texture, poseStack, collector, lightCoords, state, -1, layer)
                }
            }
            // Sets the arm rotations that translateAndRotate reads next.
            arms.setupAnim(state)
            val arm = arms.arm(hand.mainArm)
            arm.translateAndRotate(poseStack)
            grip(poseStack, arm, hand.mainArm)
        }

        // Applied after grip, in hand space: translate, then X, Y and Z rotations converted from
        // degrees, then a uniform scale.
        val offset = ToolOffsets.current
        poseStack.translate(offset.x, offset.y, offset.z)
        poseStack.turn(Axis.XP, Math.toRadians(offset.rotX.toDouble()).toFloat())
        poseStack.turn(Axis.YP, Math.toRadians(offset.rotY.toDouble()).toFloat())
        poseStack.turn(Axis.ZP, Math.toRadians(offset.rotZ.toDouble()).toFloat())
        poseStack.scale(offset.scale, offset.scale, offset.scale)
        tool.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor)
        poseStack.popPose()
    }

    /**
     * Moves to the bottom front centre of the arm's cubes, converting pixels to blocks by dividing
     * by 16. For the left arm the boxes span x -1 to 3, so cx = 1, maxY = 10 and minZ = -2, giving
     * (1/16, 10/16, -2/16). An arm with no cubes uses that same fixed point, with x negated for
     * the right arm. The turns of -90 degrees about X and 180 about Y then orient the item in the
     * hand.
     */
    private fun grip(poseStack: PoseStack, arm: ModelPart, side: HumanoidArm) {
        val cubes = arm.getOwnCubes()
        if (cubes.isEmpty()) {
            poseStack.translate(if (side == HumanoidArm.LEFT) 1f / 16f else -1f / 16f, 10.0f / 16.0f, -2.0f / 16.0f)
        } else {
            val cx = (cubes.minOf { it.minX } + cubes.maxOf { it.maxX }) / 2f
            poseStack.translate(cx / 16f, cubes.maxOf { it.maxY } / 16f, cubes.minOf { it.minZ } / 16f)
        }
        poseStack.turn(Axis.XP, -PI.toFloat() / 2f)
        poseStack.turn(Axis.YP, PI.toFloat())
    }

    private fun textures(state: VillagerRenderState): List<Identifier> {
        val skin = renderer.getTextureLocation(state)
        // Without villager data only the base skin is drawn, and nothing is cached.
        val data = state.villagerData ?: return listOf(skin)
        return skins.getOrPut(skin to data) { build(skin, data) }
    }

    private fun build(skin: Identifier, data: VillagerData): List<Identifier> {
        val textures = ArrayList<Identifier>()
        textures += skin

        val type = data.type()
        overlay("type", type)?.let { textures += it }

        val profession = data.profession()
        // NONE gets only the type overlay; NITWIT also gets its profession overlay but no level
        // badge.
        if (!profession.`is`(VillagerProfession.NONE)){
            overlay("profession", profession)?.let { textures += it }

            if (!profession.`is`(VillagerProfession.NITWIT)) {
                // The level is clamped to 1..5 before indexing, so level 0 shows stone and level 7
                // shows diamond.
                val level = LEVELS[Mth.clamp(data.level(), 1, LEVELS.size) - 1]
                textures += Identifier.withDefaultNamespace("textures/entity/villager/profession_level/$level.png")
            }
        }
        return textures
    }

    /**
     * A holder with no key yields null, and that overlay is skipped. A key with path plains in
     * folder type maps to the same namespace with path textures/entity/villager/type/plains.png.
     */
    private fun overlay(folder: String, holder: Holder<*>): Identifier? =
        holder.unwrapKey().orElse(null)?.let { it.identifier().withPath { path -> "textures/entity/villager/$folder/$path.png" } }

    private fun PoseStack.turn(axis: Axis, radians: Float) {
        rotate(axis, radians)
    }

    private companion object {
        const val BODY: String = "body"

        /** Profession level badge names, indexed by villager level 1-5. */
        val LEVELS: List<String> = listOf("stone", "iron", "gold", "emerald", "diamond")
    }
}
