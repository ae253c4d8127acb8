/*
 * Defines a separate pair of villager arms that WorkingToolLayer draws while a tool is held.
 * createLayer builds the geometry under LAYER, the renderer bakes it and passes the root in, and
 * setupAnim fills two reusable ArmAngles through ArmPoses.pose from the state's hand data before
 * copying them onto the arm parts. arm lets the layer pick the main-hand part to anchor the tool.
 */
package dev.garnorio.vaw.client

import net.minecraft.client.model.Model
import net.minecraft.client.model.geom.ModelLayerLocation
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose
import net.minecraft.client.model.geom.builders.CubeListBuilder
import net.minecraft.client.model.geom.builders.LayerDefinition
import net.minecraft.client.model.geom.builders.MeshDefinition
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.HumanoidArm

class VillagerArmsModel(root: ModelPart) : Model<VillagerRenderState>(root, RenderTypes::entityCutout) {
    private val rightArm = root.getChild("right_arm")
    private val leftArm = root.getChild("left_arm")
    /**
     * Scratch holders overwritten on each setupAnim call instead of allocated per frame.
     */
    private val right = ArmAngles()
    private val left = ArmAngles()

    override fun setupAnim(state: VillagerRenderState) {
        super.setupAnim(state)
        // Without hand data the parts keep whatever rotation the previous call left on them.
        val hand = state.getData(WorkingTools.HAND) ?: return
        ArmPoses.pose(
            right, left,
            hand.mainArm == HumanoidArm.RIGHT,
            hand.carrying,
            state.walkAnimationPos, state.walkAnimationSpeed,
            state.ageInTicks, hand.swing,
            Math.toRadians(state.xRot.toDouble()).toFloat(),
        )
        rightArm.set(right)
        leftArm.set(left)
    }

    fun arm(side: HumanoidArm): ModelPart = if (side == HumanoidArm.RIGHT) rightArm else leftArm

    private fun ModelPart.set(angles: ArmAngles) {
        xRot = angles.x
        yRot = angles.y
        zRot = angles.z
    }

    companion object {
        val LAYER: ModelLayerLocation = ModelLayerLocation(
            Identifier.fromNamespaceAndPath("vaw", "villager_arms"), "main",
        )

        fun createLayer(): LayerDefinition {
            val mesh = MeshDefinition()
            val root = mesh.root
            // Sizes are in model pixels: a 4x8x4 upper arm spanning y -2 to 6 and a 4x4x4 forearm
            // from 6 to 10, pivoted 5 pixels either side of centre and 2 pixels down.
            root.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create()
                    .texOffs(44, 22).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 8.0f, 4.0f)
                    .texOffs(40, 38).addBox(-3.0f, 6.0f, -2.0f, 4.0f, 4.0f, 4.0f),
                PartPose.offset(-5.0f, 2.0f, 0.0f),
            )
            root.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create()
                    .mirror()
                    .texOffs(44, 22).addBox(-1.0f, -2.0f, -2.0f, 4.0f, 8.0f, 4.0f)
                    .texOffs(40, 38).addBox(-1.0f, 6.0f, -2.0f, 4.0f, 4.0f, 4.0f),
                PartPose.offset(5.0f, 2.0f, 0.0f),
            )
            // Texture size 64 by 64, which the texOffs values above index into.
            return LayerDefinition.create(mesh, 64, 64)
        }
    }
}
