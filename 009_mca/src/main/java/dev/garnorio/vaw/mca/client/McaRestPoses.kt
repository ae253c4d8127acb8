package dev.garnorio.vaw.mca.client

import com.mojang.blaze3d.vertex.PoseStack
import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.mca.mixin.client.McaModelAccessor
import java.util.IdentityHashMap
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import net.conczin.mca.client.model.VillagerEntityBaseModelMCA
import net.conczin.mca.client.render.VillagerRenderState
import net.conczin.mca.client.render.VillagerStateHolder
import net.conczin.mca.client.render.VillagerVisuals
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.core.Direction
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import org.joml.Matrix4f
import org.joml.Quaternionf

/**
 * Client-side rest-pose adaptation for Minecraft Comes Alive villagers.
 *
 * In the seated and leaning poses MCA's body parts are dropped by one consistent offset so the hips sit just
 * above the seat, the upper body is tipped back when leaning, and the arms reach back to the surface behind
 * the pawn. Lying pawns keep their body in place and raise their arms behind the head with the head tilted up.
 *
 * The seat depth is computed per pawn from [VillagerVisuals.rawVerticalScaleFactor], converting the vehicle
 * attachment height into model pixels.
 */
object McaRestPoses {
    private val POSE: RenderStateDataKey<RestPose> =
        RenderStateDataKey.create { "vaw_mca:rest_pose" }

    /** The vehicle attachment height in blocks, before conversion into model pixels. */
    private val BELOW_SEAT: RenderStateDataKey<Float> =
        RenderStateDataKey.create { "vaw_mca:rest_below_seat" }

    /** The drop applied to the body at setup; reused by the deferred layer pass. */
    private val DROP: RenderStateDataKey<Float> =
        RenderStateDataKey.create { "vaw_mca:rest_drop" }

    /** The arm yScale the lean wore (see [reachBack]), reapplied by the deferred layer pass. */
    private val ARM_SCALES: RenderStateDataKey<Pair<Float, Float>> =
        RenderStateDataKey.create { "vaw_mca:rest_arm_scales" }

    /** Whether the model root is a model pack's part, recognised by its class name prefix [MODEL_PACK_PARTS]. */
    private val PACKED: RenderStateDataKey<Boolean> =
        RenderStateDataKey.create { "vaw_mca:rest_packed" }

    /** Parts laid down for lying: the inward roll for arms, null for the head. */
    private val lying = IdentityHashMap<ModelPart, Float?>()

    /** Parts marked lying per model, so they can be unmarked on the next setup. */
    private val lyingOf = IdentityHashMap<VillagerEntityBaseModelMCA, List<ModelPart>>()

    /**
     * Scratch values for afterTranslate; each use first resets them.
     */
    private val held = Matrix4f()
    private val wanted = Matrix4f()
    private val turn = Quaternionf()

    /** Parts tipped back when leaning. */
    private val UPPER_BODY = listOf("head", "body", "right_arm", "left_arm", "breasts", "breastplate")

    /** Body overlays the deferred layer pass moves on its own. */
    private val UNCOPIED = listOf("breasts", "breastplate")

    /** Every part the drop lowers. */
    private val PARTS = UPPER_BODY + listOf("right_leg", "left_leg")

    /** Class name prefix of parts built by the model pack. */
    private const val MODEL_PACK_PARTS = "traben.entity_model_features."

    /** The model's ground plane, in model pixels. */
    private const val GROUND = 24f

    /** Model pixels per block. */
    private const val BLOCK = 16f

    /** Floor under the scale factors, so they never divide by zero. */
    private const val MIN_SCALE = 0.0001f

    /** How far above the seat the hips end up, in model pixels. */
    private const val HALF_LEG = 2f

    /** The lean-back angle, in radians. */
    private const val LEAN = 0.5f

    /** Leg pitch when sitting upright. */
    private const val SEATED_LEG = 1.4137167f

    /** Yaw spreading the legs apart. */
    private const val LEG_SPLAY = 0.31415927f

    /** Angle from the vertical at which the arms reach back. */
    private const val ARM_BACK = 0.5f

    /** Sideways offset of the hand from the shoulder, in model pixels. */
    private const val HAND_OUT = 1.5f

    /** Bounds of the hand's backward reach, in blocks. */
    private const val MIN_BACK = 0.7f
    private const val MAX_BACK = 1.3f

    /** The arm's length and half thickness, in model pixels. */
    private const val ARM_LENGTH = 10f
    private const val HALF_ARM = 2f

    /** Bounds of the arm's stretch along its length. */
    private const val MIN_STRETCH = 0.75f
    private const val MAX_STRETCH = 1.6f

    /** How far below the seat the hand may rest, in blocks. */
    private const val MAX_HAND_DROP = 0.3

    /** Half width of the box probed under the hand, in blocks. */
    private const val PROBE = 0.05

    private const val HALF_PI = 1.5707964f

    /** Arm pitch with the hands behind the head. */
    private const val ARMS_UP = -3.4f

    /** Inward roll of the raised arms. */
    private const val ARMS_IN = 0.35f

    /** Head pitch when lying. */
    private const val HEAD_RAISED = 0.45f

    fun extract(entity: Entity, state: VillagerRenderState) {
        val pose = entity.getAttached(VawAttachments.REST_POSE)
        state.setData(POSE, pose)
        val vehicle = entity.vehicle
        // 0 when there is no pose or no vehicle.
        state.setData(
            BELOW_SEAT,
            if (pose != null && vehicle != null) entity.getVehicleAttachmentPoint(vehicle).y.toFloat()
            else 0f,
        )
    }

    /**
     * Runs before the null check so a model whose pawn stopped lying, or lost its pose, gets its
     * parts unmarked.
     */
    fun afterSetupAnim(model: VillagerEntityBaseModelMCA, state: VillagerRenderState) {
        markLying(model, state.getData(POSE) == RestPose.LYING)
        val pose = state.getData(POSE) ?: return
        // layer is true on the deferred layer pass, which reuses values stored by the earlier pass
        // instead of recomputing them.
        val layer = (model as McaModelAccessor).`vawReceivesDeferredAnimationPose`()

        if (pose == RestPose.LYING) {
            // Lying leaves the body in place; only the arms and head are raised.
            if (!layer) {
                behindHead(model)
                headUp(model)
            }
            return
        }

        val root = model.root()
        val leaning = pose == RestPose.LEANING

        // Recorded only on the first pass; the layer pass reads it to decide whether to reapply
        // the stored drop.
        if (!layer) state.setData(PACKED, root.javaClass.name.startsWith(MODEL_PACK_PARTS))

        // The deferred layer pass reapplies the stored drop to the overlays and the stored arm stretch.
        if (layer && state.getData(PACKED) != true && VillagerStateHolder.require(state).`mca$getHumanoidModelPose`() != null) {
            // Only the overlays in UNCOPIED are lowered again here; with no stored drop nothing
            // moves.
            val drop = state.getData(DROP)
            if (drop != null) {
                val hips = model.rightLeg.y
                for (name in UNCOPIED) if (root.hasChild(name)) {
                    val g = root.getChild(name)
                    g.y += drop
                    if (leaning) tipBack(g, hips)
                }
                if (leaning) state.getData(ARM_SCALES)?.let { (r, l) ->
                    model.rightArm.yScale = r
                    model.leftArm.yScale = l
                }
            }
            // Ends the layer pass so the drop is not computed again from this model's legs.
            return
        }

        // The seat height in model pixels.
        val belowSeat = (state.getData(BELOW_SEAT) ?: 0f) * BLOCK /
            VillagerVisuals.require(state).rawVerticalScaleFactor().coerceAtLeast(MIN_SCALE)

        // Drop the whole body so the hips land just above the seat.
        val drop = GROUND - model.rightLeg.y - HALF_LEG - belowSeat
        // Example: an attachment of 0.5 blocks at vertical scale 1 gives belowSeat 8; with
        // rightLeg.y 12, drop is 24 - 12 - 2 - 8 = 2, leaving the legs' pivot at 14, two pixels
        // above the seat plane at 16, as model y grows downward.
        state.setData(DROP, drop)
        for (name in PARTS) if (root.hasChild(name)) root.getChild(name).y += drop
        // Read after the drop so the lean pivots on the lowered hips.
        val hips = model.rightLeg.y

        if (leaning) {
            for (name in UPPER_BODY) if (root.hasChild(name)) tipBack(root.getChild(name), hips)
            // GROUND - belowSeat is the seat plane in model pixels.
            for (arm in arrayOf(model.rightArm, model.leftArm)) reachBack(arm, GROUND - belowSeat, state)
            // Stored only on the first pass, for the layer pass to reapply.
            if (!layer) state.setData(ARM_SCALES, model.rightArm.yScale to model.leftArm.yScale)
        }

        // Legs forward, slightly splayed.
        val pitch = if (leaning) -HALF_PI else -SEATED_LEG
        // -HALF_PI points the legs straight forward for leaning; SEATED_LEG, about 81 degrees,
        // leaves them slightly lowered when upright.
        model.rightLeg.xRot = pitch
        model.leftLeg.xRot = pitch
        model.rightLeg.yRot = LEG_SPLAY
        model.leftLeg.yRot = -LEG_SPLAY
        model.rightLeg.zRot = 0f
        model.leftLeg.zRot = 0f
    }

    /**
     * Points the arm back and down so the hand rests on the surface behind the seat, stretching the arm
     * along its length to reach it.
     */
    private fun reachBack(arm: ModelPart, seat: Float, state: VillagerRenderState) {
        val visuals = VillagerVisuals.require(state)
        val width = visuals.rawHorizontalScaleFactor().coerceAtLeast(MIN_SCALE)
        val height = visuals.rawVerticalScaleFactor().coerceAtLeast(MIN_SCALE)
        // The hand sits HAND_OUT further out than the shoulder, on the shoulder's own side.
        val x = arm.x + if (arm.x < 0f) -HAND_OUT else HAND_OUT
        var drop = 0f
        var back = 0f
        // Refine the backward reach against the surface found under the hand.
        repeat(2) {
            // The first round assumes no drop; the second aims at the surface the first found. At
            // horizontal scale 1 the reach stays within 11.2 to 20.8 pixels.
            back = (arm.z + tan(ARM_BACK) * (seat + drop - arm.y))
                .coerceIn(MIN_BACK * BLOCK / width, MAX_BACK * BLOCK / width)
            // Pixels go to blocks for the world probe, and the found drop comes back in pixels by
            // the vertical scale.
            drop = dropAt(state, x * width / BLOCK, back * width / BLOCK) * BLOCK / height
        }
        val dx = x - arm.x
        val dz = back - arm.z
        // The angle of the shoulder-to-hand line from the vertical.
        val tilt = atan2(sqrt(dx * dx + dz * dz), seat + drop - arm.y)
        // The target is lifted by HALF_ARM * sin(tilt), more as the arm tilts further from
        // vertical.
        val dy = seat + drop - HALF_ARM * sin(tilt) - arm.y
        val length = sqrt(dx * dx + dy * dy + dz * dz)
        // The clamp keeps asin defined when rounding pushes the ratio just past ±1.
        arm.xRot = asin((dz / length).coerceIn(-1f, 1f))
        arm.yRot = 0f
        arm.zRot = atan2(-dx / length, dy / length)
        // Fits the 10-pixel arm to the reach: a 13-pixel reach gives 1.3; beyond the bounds the
        // hand stops short or overshoots.
        arm.yScale = (length / ARM_LENGTH).coerceIn(MIN_STRETCH, MAX_STRETCH)
    }

    /**
     * How far below the seat the surface under a body-local point lies, in blocks, counting block
     * collisions and non-living entities, up to [MAX_HAND_DROP].
     */
    private fun dropAt(state: VillagerRenderState, modelX: Float, modelZ: Float): Float {
        val level = Minecraft.getInstance().level ?: return 0f
        // Body-local to world: rotate by the body yaw and apply the render scale.
        val θ = Math.toRadians(180.0 - state.bodyRot)
        val wx = state.x + (-modelX * cos(θ) + modelZ * sin(θ)) * state.scale
        val wz = state.z + (modelX * sin(θ) + modelZ * cos(θ)) * state.scale
        val seat = state.y + (state.getData(BELOW_SEAT) ?: 0f)
        // The box reaches 0.3 below the seat, matching MAX_HAND_DROP, and PROBE above it.
        val box = AABB(wx - PROBE, seat - 0.3, wz - PROBE, wx + PROBE, seat + PROBE, wz + PROBE)
        val geometry = level.getBlockCollisions(null, box).maxOfOrNull { it.max(Direction.Axis.Y) }
        // Living entities are never counted as surfaces.
        val living = level.getEntities(null, box) { it !is LivingEntity }
            .maxOfOrNull { it.boundingBox.maxY }
        // The highest surface wins and one above the seat gives 0. Example: a seat at 64.5 over a
        // top at 64.3 gives 0.2.
        return listOfNotNull(geometry, living).maxOrNull()?.let { (seat - it).toFloat().coerceIn(0f, MAX_HAND_DROP.toFloat()) } ?: 0f
    }

    /** Rotates a part back by [LEAN] around the hips. */
    private fun tipBack(part: ModelPart, hips: Float) {
        // Rotates the pivot about the x-axis around (hips, z 0). Example: a pivot 12 pixels above
        // the hips at z 0 ends about 10.5 above and at z 5.75.
        val c = cos(-LEAN); val s = sin(-LEAN)
        val dy = part.y - hips
        val dz = part.z
        part.y = hips + dy * c - dz * s
        part.z = dy * s + dz * c
        part.xRot -= LEAN
    }

    /** Replaces a lying part's animated rotation with its lying one, keeping the part's scale. */
    fun afterTranslate(part: ModelPart, poseStack: PoseStack) {
        // Parts are matched by identity, not equality.
        if (lying.isEmpty() || part !in lying) return
        // A zero scale cannot be inverted.
        if (part.xScale == 0f || part.yScale == 0f || part.zScale == 0f) return
        val inward = lying[part]
        // The stack already holds the animated rotation and scale; multiplying by their inverse,
        // then the lying ones, swaps one for the other and keeps the translation.
        held.identity().rotate(turn.rotationZYX(part.zRot, part.yRot, part.xRot)).scale(part.xScale, part.yScale, part.zScale)
        // Null marks a head, which only pitches up; arms take ARMS_UP with their inward roll.
        if (inward == null) wanted.identity().rotate(turn.rotationX(HEAD_RAISED))
        else wanted.identity().rotate(turn.rotationZYX(inward, 0f, ARMS_UP))
        wanted.scale(part.xScale, part.yScale, part.zScale)
        poseStack.mulPose(held.invert().mul(wanted))
    }

    private fun behindHead(model: VillagerEntityBaseModelMCA) {
        for ((arm, inward) in listOf(model.rightArm to ARMS_IN, model.leftArm to -ARMS_IN))
            with(arm) { xRot = ARMS_UP; yRot = 0f; zRot = inward }
    }

    private fun headUp(model: VillagerEntityBaseModelMCA) {
        model.head.xRot = HEAD_RAISED
        model.head.yRot = 0f; model.head.zRot = 0f
    }

    /**
     * Unmarks the model's previously lying parts and, if it lies, marks its head and arm parts (the model's
     * own and the root's children of the same name) for [afterTranslate].
     */
    private fun markLying(model: VillagerEntityBaseModelMCA, lies: Boolean) {
        // Clearing first keeps parts from staying marked after the pose ends.
        lyingOf.remove(model)?.forEach(lying::remove)
        if (!lies) return
        val root = model.root()
        val parts = ArrayList<ModelPart>()
        // The root's child may be model.head itself; markPart skips repeats.
        for (person in arrayOf(model.head, root.takeIf { it.hasChild("head") }?.getChild("head")))
            markPart(parts, person, null)
        for ((arm, original, inward) in listOf(
            Triple(model.rightArm, "right_arm", ARMS_IN), Triple(model.leftArm, "left_arm", -ARMS_IN),
        )) {
            markPart(parts, arm, inward)
            markPart(parts, root.takeIf { it.hasChild(original) }?.getChild(original), inward)
        }
        lyingOf[model] = parts
    }

    private fun markPart(parts: ArrayList<ModelPart>, part: ModelPart?, inward: Float?) {
        if (part != null && part !in parts) {
            lying[part] = inward
            parts.add(part)
        }
    }
}
