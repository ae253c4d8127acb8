/*
 * Finds a model's arm parts by name when the entity_model_features mod is loaded, and turns such a
 * part to a wanted pitch and roll. find walks the part tree breadth-first and records each visible
 * child's parent. It then turns a found arm into its chain of parts, from the root down to the
 * arm. turnTo takes the parents from such a chain and cancels the rotation they add. The parent
 * map, queue, stack and matrices are object-level state that every call shares.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.HumanoidArm
import org.joml.Matrix4f
import org.joml.Quaternionf
import java.util.IdentityHashMap

object PackArms {
    /**
     * Checked once, on first use. When it is false, find returns null for every model.
     */
    private val possible by lazy(LazyThreadSafetyMode.PUBLICATION) { FabricLoader.getInstance().isModLoaded(MODEL_PACK_LOADER) }
    private const val MODEL_PACK_LOADER = "entity_model_features"

    private val RIGHT = listOf("right_arm", "right_arms", "right_arm2", "rightarm")
    private val LEFT = listOf("left_arm", "left_arms", "left_arm2", "leftarm")

    /**
     * Cleared and refilled by each find and read by pathTo, so a path is only valid for the tree
     * of the latest find.
     */
    private val parents = IdentityHashMap<ModelPart, ModelPart>()
    private val queue = ArrayDeque<ModelPart>()
    private val scratch = PoseStack()

    fun find(
        root: ModelPart,
        side: HumanoidArm,
    ): Arm? {
        if (!possible) return null
        parents.clear()
        queue.clear()
        queue.add(root)

        var right: ModelPart? = null
        var left: ModelPart? = null
        // The search is breadth-first and stops once both sides are found. A part that matches an
        // arm name is not searched further, so an arm nested inside another arm is never found.
        while (queue.isNotEmpty() && (right == null || left == null)) {
            val part = queue.removeFirst()
            for ((name, child) in part.namedChildren) {
                if (!child.visible) continue
                parents[child] = part
                if (right == null && named(name, RIGHT)) {
                    right = child
                } else if (left == null && named(name, LEFT)) {
                    left = child
                } else {
                    queue.add(child)
                }
            }
        }
        if (right == null && left == null) return null

        // With both arms found, the one whose composed origin has the smaller or equal X serves
        // the RIGHT side, whatever its name. With only one found, that one is returned for either
        // side.
        if (right != null && left != null) {
            val rightPath = right.pathTo()
            val leftPath = left.pathTo()
            val (villagerRight, villagerLeft) =
                if (rightPath.originX() <= leftPath.originX()) {
                    rightPath to leftPath
                } else {
                    leftPath to rightPath
                }
            return Arm(if (side == HumanoidArm.RIGHT) villagerRight else villagerLeft)
        }
        return Arm((right ?: left)!!.pathTo())
    }

    private fun named(
        key: String,
        names: List<String>,
    ): Boolean {
        // Example: "EMF_Right_Arm##" loses the 4-character prefix and both trailing '#', leaving
        // "Right_Arm", which matches "right_arm" ignoring case. The length check stops
        // "rightarmor" from matching "rightarm".
        val start = if (key.startsWith("EMF_", ignoreCase = true)) 4 else 0
        var end = key.length
        while (end > start && key[end - 1] == '#') end--
        return names.any { it.length == end - start && key.regionMatches(start, it, 0, it.length, ignoreCase = true) }
    }

    /**
     * Follows parents from this part up to the root, which has no entry, then reverses, so the
     * root comes first and this part last.
     */
    private fun ModelPart.pathTo(): List<ModelPart> {
        val path = ArrayList<ModelPart>()
        var at: ModelPart? = this
        while (at != null) {
            path.add(at)
            at = parents[at]
        }
        path.reverse()
        return path
    }

    private fun List<ModelPart>.originX(): Float {
        // Composes each part's translate-and-rotate starting from identity. m30 is the X
        // translation of the result, and push/pop leaves scratch as it was.
        scratch.pushPose()
        scratch.setIdentity()
        forEach { it.translateAndRotate(scratch) }
        val x = scratch.last().pose().m30()
        scratch.popPose()
        return x
    }

    class Arm(
        val path: List<ModelPart>,
    ) {
        val part get() = path.last()
    }

    private val turn = Quaternionf()
    private val held = Matrix4f()
    private val wanted = Matrix4f()

    fun turnTo(
        part: ModelPart,
        parents: List<ModelPart>,
        x: Float,
        z: Float,
        poseStack: PoseStack,
    ) {
        // A zero scale would make held non-invertible, so the pose is left unchanged.
        if (part.xScale == 0f || part.yScale == 0f || part.zScale == 0f) return
        held.identity()
        for (parent in parents) held.rotate(turn.rotationZYX(parent.zRot, parent.yRot, parent.xRot))
        held.rotate(turn.rotationZYX(part.zRot, part.yRot, part.xRot)).scale(part.xScale, part.yScale, part.zScale)
        wanted.identity().rotate(turn.rotationZYX(z, 0f, x)).scale(part.xScale, part.yScale, part.zScale)
        // held⁻¹·wanted is applied after the part's own transform. It replaces the combined
        // rotation and scale of the listed parents and the part with the wanted rotation (roll z,
        // pitch x, no yaw) at the part's scale. Translations are not involved.
        held.invert().mul(wanted)
        poseStack.mulPose(held)
    }
}
