package dev.garnorio.vaw.client

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.model.Model
import net.minecraft.client.model.geom.ModelLayerLocation
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.geom.PartPose
import net.minecraft.client.model.geom.builders.CubeListBuilder
import net.minecraft.client.model.geom.builders.LayerDefinition
import net.minecraft.client.model.geom.builders.MeshDefinition
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.HumanoidArm
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.joml.Vector3f
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The villager's arms as a model of their own, posed for held tools and for resting poses.
 */
class VillagerArmsModel(root: ModelPart) : Model<VillagerRenderState>(root, RenderTypes::entityCutout) {

    private val rightArm = root.getChild("right_arm")
    private val leftArm = root.getChild("left_arm")
    /**
     * Scratch angles handed to ArmPoses.pose and then copied onto the parts; reused each frame
     * rather than rebuilt.
     */
    private val right = ArmAngles()
    private val left = ArmAngles()

    override fun setupAnim(state: VillagerRenderState) {
        super.setupAnim(state)
        if (!WorkingTools.inHands(state) && RestPoses.armsApart(state)) {
            // Resting without a tool: arms behind the head when lying, otherwise leaning back.
            if (RestPoses.lying(state)) behindHead() else leanBack(state)
            return
        }
        // With no hand data the arms keep whatever pose super.setupAnim left.
        val hand = state.getData(WorkingTools.HAND) ?: return
        ArmPoses.pose(right, left, hand.mainArm == HumanoidArm.RIGHT, hand.carrying,
            state.walkAnimationPos, state.walkAnimationSpeed, state.ageInTicks,
            hand.swing, Math.toRadians(state.xRot.toDouble()).toFloat())
        rightArm.set(right)
        leftArm.set(left)
    }

    /**
     * The arm part on the given side.
     */
    fun arm(side: HumanoidArm) = if (side == HumanoidArm.RIGHT) rightArm else leftArm

    /**
     * Works out where each arm reaches in the lean-back pose and stores it on the state, for
     * [setupAnim] to apply.
     */
    fun reachBack(state: VillagerRenderState, bodyToModel: Matrix4fc, dropAt: (Float, Float) -> Float) {
        val right = reach(rightArm, bodyToModel, dropAt)
        val left = reach(leftArm, bodyToModel, dropAt)
        state.setData(REACH, Reach(right, left))
    }

    private fun reach(arm: ModelPart, bodyToModel: Matrix4fc, dropAt: (Float, Float) -> Float): ArmReach {
        val shoulder = arm.initialPose
        val cubes = arm.ownCubes
        // The arm's length and thickness, read off its own cubes.
        val forearm = cubes.maxOf { it.maxY }
        val armLength = cubes.maxOf { it.maxZ } - cubes.minOf { it.minZ }
        // With cubes spanning z -2..2 this gives 2 pixels, half the arm's thickness.
        val handDepth = armLength / 2

        // Part poses are in pixels; dividing by 16 puts them in the same units as the matrix.
        val pivot = bodyToModel.transformPosition(Vector3f(
            shoulder.x() / 16, shoulder.y() / 16, shoulder.z() / 16))
        // Pushes the hand outward on the shoulder's own side, 1.5 pixels.
        val side = if (pivot.x < 0) -HAND_OUT else HAND_OUT
        // Two passes: where the hand lands depends on the drop, and the drop on where the hand lands.
        var drop = 0f
        var back = 0f
        repeat(2) {
            back = (pivot.z + tan(ARM_BACK) * (1.501f + drop - pivot.y)).coerceIn(MIN_BACK, MAX_BACK)
            drop = dropAt(pivot.x + side, back)
        }
        val hand = Vector3f(pivot.x + side, 1.501f + drop, back)
        val along = Vector3f(hand).sub(pivot)
        // Angle of the shoulder-to-hand line from vertical, so sin(pitch) grows as the arm tilts
        // back.
        val pitch = atan2(sqrt(along.x * along.x + along.z * along.z), along.y)
        // Lower the hand by half the arm's thickness along its tilt.
        hand.y -= handDepth / 16f * sin(pitch)

        // Back into body space, then relative to the shoulder, so the direction and length are
        // measured from the arm's pivot.
        val inBody = Matrix4f(bodyToModel).invert().transformPosition(hand)
            .sub(shoulder.x() / 16, shoulder.y() / 16, shoulder.z() / 16)
        val length = inBody.length()
        inBody.div(length)
        val yaw = atan2(-inBody.x, inBody.y)
        // Stretch is reach over arm length: a reach of 0.75 gives 12 pixels over 10, a scale of
        // 1.2.
        return ArmReach(asin(inBody.z.coerceIn(-1f, 1f)), yaw, (length * 16 / forearm).coerceIn(MIN_STRETCH, MAX_STRETCH))
    }

    /**
     * Arms raised behind the head, for a lying villager.
     */
    private fun behindHead() {
        rightArm.xRot = ARMS_UP
        leftArm.xRot = ARMS_UP
        rightArm.yRot = 0f
        leftArm.yRot = 0f
        rightArm.zRot = ARMS_IN
        leftArm.zRot = -ARMS_IN
    }

    private fun leanBack(state: VillagerRenderState) {
        val reach = state.getData(REACH) ?: run {
            // No reach computed yet: fall back to a fixed pose.
            rightArm.set(ArmReach(1f, ARM_SPLAY, 1f))
            leftArm.set(ArmReach(1f, -ARM_SPLAY, 1f))
            return
        }
        rightArm.set(reach.right)
        leftArm.set(reach.left)
    }

    private fun ModelPart.set(reach: ArmReach) {
        xRot = reach.x
        // Clears any yaw left from a tool pose.
        yRot = 0f
        zRot = reach.z
        yScale = reach.scale
    }

    private data class ArmReach(val x: Float, val z: Float, val scale: Float)
    private data class Reach(val right: ArmReach, val left: ArmReach)

    private fun ModelPart.set(a: ArmAngles) {
        xRot = a.x
        yRot = a.y
        zRot = a.z
    }

    companion object {
        /** Sideways splay of each arm in the fallback lean pose. */
        private const val ARM_SPLAY = 0.15f
        /** Sideways offset of the hand from the shoulder. */
        private const val HAND_OUT = 3f / 32f
        /** Backward lean of the forearm, ≈29°. */
        private const val ARM_BACK = 0.5f
        /**
         * Bounds on the hand's z, so it never lands too close or too far behind.
         */
        private const val MIN_BACK = 0.7f
        private const val MAX_BACK = 1.3f
        /** Limits on how far the arm may stretch or shrink. */
        private const val MIN_STRETCH = 0.75f
        private const val MAX_STRETCH = 1.6f

        /**
         * Radians. Pitching past half a turn swings the arm up and over behind the head.
         */
        const val ARMS_UP = -3.4f
        const val ARMS_IN = 0.35f
        val LAYER = ModelLayerLocation(Identifier.fromNamespaceAndPath("vaw", "villager_arms"), "main")

        private val REACH: RenderStateDataKey<Reach> = RenderStateDataKey.create { "vaw:lean_reach" }

        fun createLayer(): LayerDefinition {
            val mesh = MeshDefinition()
            val root = mesh.root
            root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(44, 22).addBox(-3f, -2f, -2f, 4f, 8f, 4f)
                .texOffs(40, 38).addBox(-3f, 6f, -2f, 4f, 4f, 4f), PartPose.offset(-5f, 2f, 0f))
            root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .mirror()
                .texOffs(44, 22).addBox(-1f, -2f, -2f, 4f, 8f, 4f)
                .texOffs(40, 38).addBox(-1f, 6f, -2f, 4f, 4f, 4f), PartPose.offset(5f, 2f, 0f))
            // Texture offsets above assume a 64×64 texture.
            return LayerDefinition.create(mesh, 64, 64)
        }
    }
}
