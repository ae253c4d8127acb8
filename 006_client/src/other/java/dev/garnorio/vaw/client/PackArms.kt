package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.HumanoidArm
import java.util.IdentityHashMap
import kotlin.LazyThreadSafetyMode
import kotlin.collections.ArrayDeque

/**
 * Finds the arm parts of models that resource packs replace through Entity Model Features, by the
 * parts' names. The names are recognised both with and without EMF's "EMF_" prefix.
 */
object PackArms {
    /**
     * PUBLICATION may run the check more than once across threads. Every run gives the same
     * answer.
     */
    private val possible by lazy(LazyThreadSafetyMode.PUBLICATION) {
        FabricLoader.getInstance().isModLoaded(MODEL_PACK_LOADER)
    }

    private const val MODEL_PACK_LOADER = "entity_model_features"

    private val RIGHT = listOf("right_arm", "right_arms", "right_arm2", "rightarm")
    private val LEFT = listOf("left_arm", "left_arms", "left_arm2", "leftarm")

    /** The chain of parts from the model root down to one of its arms. */
    class Arm(val path: List<ModelPart>) {
        val part: ModelPart get() = path.last()
    }

    /**
     * parents, queue and scratch are shared between calls, and find clears the first two before
     * use. Calls must therefore not overlap.
     */
    private val parents = IdentityHashMap<ModelPart, ModelPart>()
    private val queue = ArrayDeque<ModelPart>()

    // Reused for measuring where an arm part sits.
    private val scratch = PoseStack()

    /**
     * The pack's arm for [side], found by a breadth-first search over the visible parts, or null when
     * EMF is not loaded or the model names no arm.
     */
    fun find(root: ModelPart, side: HumanoidArm): Arm? {
        if (!possible) return null
        parents.clear()
        queue.clear()
        queue.add(root)
        var right: ModelPart? = null
        var left: ModelPart? = null
        // Stops as soon as both arms are found, so deeper parts are left unvisited.
        while (queue.isNotEmpty() && (right == null || left == null)) {
            val part = queue.removeFirst()
            for ((name, child) in part.namedChildren) {
                // An invisible part is not queued, so nothing beneath it is searched either.
                if (!child.visible) continue
                // Records every visible child's parent, so pathTo can climb back from an arm to
                // the root.
                parents[child] = part
                when {
                    // A matched arm is not queued. The shallowest match in breadth-first order
                    // wins, and arms nested inside an arm are ignored.
                    right == null && name named RIGHT -> right = child
                    left == null && name named LEFT -> left = child
                    else -> queue.add(child)
                }
            }
        }
        if (right == null && left == null) return null
        // With only one arm named, that arm serves both sides.
        if (right == null || left == null) return Arm(pathTo(right ?: left!!))

        // The arm the model places at the smaller x is taken as the villager's right.
        val rightPath = pathTo(right)
        val leftPath = pathTo(left)
        // On equal x, the part named right stays the right arm.
        val (pairingRight, pairingLeft) = if (originX(rightPath) <= originX(leftPath)) {
            rightPath to leftPath
        } else {
            leftPath to rightPath
        }
        return Arm(if (side == HumanoidArm.RIGHT) pairingRight else pairingLeft)
    }

    /** Matches a part name against [names], ignoring case, an "EMF_" prefix and trailing '#'s. */
    private infix fun String.named(names: List<String>): Boolean {
        val key = if (startsWith("EMF_", ignoreCase = true)) substring(4) else this
        val trimmed = key.trimEnd('#')
        // The length check uses the trimmed name and the comparison uses the untrimmed key. For
        // example, "EMF_right_arm##" trims to length 9 and its first 9 characters match
        // "right_arm".
        return names.any { it.length == trimmed.length && key.regionMatches(0, it, 0, it.length, ignoreCase = true) }
    }

    private fun pathTo(part: ModelPart): List<ModelPart> {
        val path = ArrayList<ModelPart>()
        var at: ModelPart? = part
        while (at != null) {
            path.add(at)
            at = parents[at]
        }
        // The root has no parents entry, so the climb ends there. Reversing puts the root first.
        return path.reversed()
    }

    /** The x translation that the chain of parts puts the limb's origin at. */
    private fun originX(path: List<ModelPart>): Float {
        scratch.pushPose()
        scratch.setIdentity()
        for (part in path) part.translateAndRotate(scratch)
        // m30 is the translation's x component.
        val x = scratch.last().pose().m30()
        scratch.popPose()
        return x
    }
}
