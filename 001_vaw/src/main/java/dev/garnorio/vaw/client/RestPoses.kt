package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.client.mixin.ModelPartAccessor
import dev.garnorio.vaw.client.mixin.VillagerModelAccessor
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.Minecraft
import net.minecraft.client.model.Model
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.core.Direction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.phys.AABB
import org.joml.Quaternionf
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Carries a villager's [RestPose] into its render state, and reshapes the model's geometry to the
 * pose once the animation has run.
 */
internal object RestPoses {
    /** The villager's rest pose, if any. */
    val POSE: RenderStateDataKey<RestPose> = RenderStateDataKey.create { "vaw:rest_pose" }

    /** How far a lying villager is raised by a non-living entity beneath her, in blocks. */
    val LIFT: RenderStateDataKey<Float> = RenderStateDataKey.create { "vaw:rest_lift" }

    /** Whether *this* lean actually tips the model back. See [armsApart] for where it is read. */
    private val LEANS: RenderStateDataKey<Boolean> = RenderStateDataKey.create { "vaw:rest_leans" }

    /**
     * Head parts of lying villagers, keyed by part instance, so [afterTranslate] can turn them to
     * face up.
     */
    private val lyingHeads: MutableSet<ModelPart> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * The pack head parts added to [lyingHeads] from each pack root, so the next animation pass
     * removes exactly them.
     */
    private val packHeads: IdentityHashMap<ModelPart, List<ModelPart>> = IdentityHashMap()

    /** Prefix EntityModelFeatures may put on part names. */
    private const val EMF = "EMF_"

    /** Name prefix of pack head parts. */
    private const val HEAD = "head"

    /** Head parts whose name contains this are worn overlays, not heads. */
    private const val WEAR = "wear"

    /** Reused across frames; overwritten in full before every read. */
    private val headTurn: Quaternionf = Quaternionf()

    /** The parts tipped back when leaning. */
    private val UPPER_BODY = listOf("head", "body", "arms")

    /** Package of EntityModelFeatures' model parts; a root from it means a pack model. */
    private const val MODEL_PACK_PARTS = "traben.entity_model_features."

    /** The most a lying villager is lifted, in blocks. */
    private const val MAX_LIFT = 0.5f

    /** The most a model point may lie above the surface below it, in blocks. */
    private const val MAX_HAND_DROP = 0.3

    /** Half-width of the surface probe, and how far above the feet it reaches, in blocks. */
    private const val PROBE = 0.05

    /** Roots rest at 24 px above the ground. */
    private const val GROUND = 24f

    /** A full block in model pixels. */
    private const val BLOCK = 16f

    /** Leg pitch of a sitting villager. */
    private const val SEATED_LEG = PI.toFloat() / 2f * 0.9f

    /** The outward leg turn of a sitting villager; halved when leaning. */
    private const val LEG_SPLAY = PI.toFloat() / 10f

    /** How far a leaning villager tips back, in radians. */
    const val LEAN = 0.5f

    /** How far a lying head is tilted up, in radians. */
    private const val HEAD_RAISED = 0.45f

    private const val HALF_BLOCK = 8f

    private const val HALF_PI = PI.toFloat() / 2f

    /** Carries the pose and the lift onto the render state. */
    fun extract(villager: Villager, state: VillagerRenderState) {
        val pose = villager.getAttached(VawAttachments.REST_POSE)
        state.setData(POSE, pose)
        // Only a lying pose uses the lift.
        state.setData(LIFT, if (pose == RestPose.LYING) lift(villager) else 0f)
    }

    /**
     * Top of the highest non-living entity in the villager's column, above her feet, in blocks,
     * capped at [MAX_LIFT].
     */
    private fun lift(villager: Villager): Float {
        // The column is 0.6 blocks square and runs from 0.1 below the feet up to MAX_LIFT. The
        // villager herself is excluded.
        val column = AABB(
            villager.x - 0.3, villager.y - 0.1, villager.z - 0.3,
            villager.x + 0.3, villager.y + MAX_LIFT, villager.z + 0.3,
        )
        val top = villager.level()
            .getEntities(villager, column) { it !is LivingEntity }
            .maxOfOrNull { it.boundingBox.maxY } ?: return 0f
        // An entity whose top is below the feet gives no lift.
        return ((top - villager.y).toFloat()).coerceIn(0f, MAX_LIFT)
    }

    /**
     * How far the surface below a model point lies beneath the feet, in blocks, capped at
     * [MAX_HAND_DROP]. Block collisions and non-living entities count.
     */
    fun dropAt(state: VillagerRenderState, modelX: Float, modelZ: Float): Float {
        val world = Minecraft.getInstance().level ?: return 0f
        // Turn the model-space offset by the body rotation into world space.
        val bearing = Math.toRadians(180.0 - state.bodyRot)
        // With bodyRot 0 the bearing is π, so a model point (2, 3) lands at (x + 2·scale, z −
        // 3·scale).
        val x = state.x + (-modelX * cos(bearing) + modelZ * sin(bearing)) * state.scale
        val z = state.z + (modelX * sin(bearing) + modelZ * cos(bearing)) * state.scale
        // The probe runs from MAX_HAND_DROP below the feet to PROBE above them. Surfaces higher
        // than that are not seen.
        val probe = AABB(x - PROBE, state.y - MAX_HAND_DROP, z - PROBE, x + PROBE, state.y + PROBE, z + PROBE)
        val block = world.getBlockCollisions(null, probe).maxOfOrNull { it.max(Direction.Axis.Y) }
        val entity = world.getEntities(null, probe) { it !is LivingEntity }.maxOfOrNull { it.boundingBox.maxY }
        // If nothing is found the drop is 0, not MAX_HAND_DROP. A top above the feet is also
        // clamped to 0.
        val top = listOfNotNull(block, entity).maxOrNull() ?: return 0f
        return ((state.y - top).toFloat()).coerceIn(0f, MAX_HAND_DROP.toFloat())
    }

    /**
     * Whether the arms are posed apart: always when lying, and when leaning unless the model
     * does not lean. Never for babies.
     */
    fun armsApart(state: VillagerRenderState): Boolean = if (state.isBaby) {
        false
    } else {
        when (state.getData(POSE)) {
            RestPose.LYING -> true
            // An unset LEANS reads as null, which counts as leaning.
            RestPose.LEANING -> state.getData(LEANS) != false
            else -> false
        }
    }

    /** Whether the villager is lying. */
    fun lying(state: VillagerRenderState): Boolean = state.getData(POSE) == RestPose.LYING

    /**
     * Runs at the tail of the model's `setupAnim`, so it sees the finished pose and writes last.
     */
    fun afterSetupAnim(model: VillagerModelAccessor, state: VillagerRenderState) {
        val root = (model as Model<*>).root()
        val pose = state.getData(POSE)
        // Pack models are recognised by the class of their root part.
        val packVisual = root.javaClass.name.startsWith(MODEL_PACK_PARTS)
        PackSeats.mark(root, packVisual && (pose == RestPose.SITTING || pose == RestPose.LEANING))
        val packLean = PackLeans.mark(root, packVisual && pose == RestPose.LEANING)
        PackLying.mark(root, packVisual && pose == RestPose.LYING && !state.isBaby)
        if (pose == RestPose.LEANING) {
            // The flag is written only while leaning. armsApart treats an unset flag as leaning.
            state.setData(LEANS, !packVisual || packLean)
        }

        if (root.hasChild("head")) {
            val head = root.getChild("head")
            if (pose == RestPose.LYING) {
                lyingHeads.add(head)
            } else {
                lyingHeads.remove(head)
            }
        }

        // Retire the pack heads added on the previous pass.
        packHeads.remove(root)?.forEach(lyingHeads::remove)

        if (packVisual && pose == RestPose.LYING) {
            val heads = packHeadsOf(root)
            if (heads.isNotEmpty()) {
                lyingHeads.addAll(heads)
                packHeads[root] = heads
            }
        }

        // With no pose, only the head tracking above applies and the geometry is left as animated.
        if (pose == null) return

        // Lying: lower by half a block and shift along the body by the lift.
        if (pose == RestPose.LYING) {
            root.y += HALF_BLOCK
            // A lift of 0.25 blocks moves the root 4 px.
            root.z -= (state.getData(LIFT) ?: 0f) * BLOCK
            return
        }

        // Pack models are left to the pack marks above.
        if (packVisual) return

        val leg = model.vawRightLeg()
        // With hips at 12 and a leg cube 4 px deep, the root drops 24 - 12 - 2 = 10 px.
        val hips = leg.y
        // Lower the root so the hips rest on the ground.
        root.y += GROUND - hips - halfThickness(leg)

        shortenRobe(root, hips)

        if (pose == RestPose.LEANING) {
            for (name in UPPER_BODY) {
                if (root.hasChild(name)) tipBack(root.getChild(name), hips)
            }
        }

        // A seated leg pitches 0.45π (about 81°) and a leaning one a full 90°.
        val folded = if (pose == RestPose.LEANING) -HALF_PI else -SEATED_LEG
        val flare = if (pose == RestPose.LEANING) LEG_SPLAY / 2f else LEG_SPLAY

        model.vawRightLeg().xRot = folded
        model.vawLeftLeg().xRot = folded
        model.vawRightLeg().yRot = flare
        model.vawLeftLeg().yRot = -flare
    }

    /**
     * Turns a lying head to face up: undoes the part's own rotation and tilts it by [HEAD_RAISED].
     */
    fun afterTranslate(part: ModelPart, poseStack: PoseStack) {
        // The empty check skips the lookup on most frames. Matching is by part identity, so
        // equal-looking parts of other models never match.
        if (lyingHeads.isEmpty() || part !in lyingHeads) return
        // A unit quaternion's conjugate is its inverse, so this cancels the part's own Z-Y-X
        // rotation and leaves only the upward tilt of HEAD_RAISED.
        headTurn.rotationZYX(part.zRot, part.yRot, part.xRot).conjugate().rotateX(HEAD_RAISED)
        poseStack.rotateAround(headTurn, 0f, 0f, 0f)
    }

    /**
     * The pack's `head<thing>` parts, other than `head` itself and worn overlays, found
     * breadth-first by part name; the children of a found part are not searched.
     */
    private fun packHeadsOf(root: ModelPart): List<ModelPart> {
        val found = mutableListOf<ModelPart>()
        val queue = ArrayDeque<ModelPart>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            for ((name, child) in queue.removeFirst().namedChildren) {
                // A name such as "EMF_head2#" reduces to "head2". Names such as "head" and
                // "headwear" are then rejected.
                val id = name.removePrefix(EMF).trimEnd('#').lowercase()
                if (id.startsWith(HEAD) && id != HEAD && !id.contains(WEAR)) {
                    found.add(child)
                } else {
                    // Only unmatched parts are queued, so the children of a found head are never
                    // searched.
                    queue.add(child)
                }
            }
        }
        return found
    }

    /** Half the depth of [leg]'s first cube in model pixels. */
    private fun halfThickness(leg: ModelPart): Float {
        // A leg with no cubes adds no thickness.
        val cube = (leg as ModelPartAccessor).vawCubes().firstOrNull() ?: return 0f
        return (cube.maxZ - cube.minZ) / 2f
    }

    /** Scales `body.jacket` down so it ends at the hips rather than hanging below them. */
    private fun shortenRobe(root: ModelPart, hips: Float) {
        if (!root.hasChild("body")) return
        val body = root.getChild("body")
        if (!body.hasChild("jacket")) return
        val jacket = body.getChild("jacket")
        val js = (jacket as ModelPartAccessor).vawCubes().firstOrNull() ?: return
        val hem = js.maxY
        // Example: with hips 12, body and jacket at 0 and a hem at 20, yScale becomes 0.6 and the
        // hem ends at 12. A jacket is only shrunk, never stretched, and a non-positive span leaves
        // it alone.
        val leftToShow = hips - body.y - jacket.y
        if (hem > leftToShow && leftToShow > 0f) jacket.yScale = leftToShow / hem
    }

    /** Tips a part back by [LEAN] about the hips. */
    private fun tipBack(part: ModelPart, hips: Float) {
        val c = cos(-LEAN)
        val s = sin(-LEAN)
        val dy = part.y - hips
        val dz = part.z
        // This rotates about the hip point at z = 0. With LEAN 0.5 and hips 12, a part at y 0, z 0
        // moves to about y 1.47, z 5.75.
        part.y = hips + dy * c - dz * s
        part.z = dy * s + dz * c
        part.xRot -= LEAN
    }
}
