/*
 * Tilts a marked model forward around its hip, keeps its legs upright and swings any found arms
 * back. mark registers a root, its right_leg and left_leg children, and the arm parts PackArms
 * finds. afterTranslate is given each part after its transform: it rotates the root by -0.5 rad
 * about the hip, applies the opposite 0.5 rad to each leg, and turns arms to a fixed pitch and
 * splay. A root must pass through afterTranslate before its legs, because that call stores the hip
 * point the legs use.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.HumanoidArm
import org.joml.Matrix4f
import org.joml.Quaternionf
import java.util.IdentityHashMap

@Suppress("ktlint:standard:property-naming")
object PackLeans {
    private class Lean(
        val rightLeg: ModelPart,
        val leftLeg: ModelPart,
    ) {
        var hipY = 0f
        var hipZ = 0f
    }

    private val roots = IdentityHashMap<ModelPart, Lean>()
    private val legs = IdentityHashMap<ModelPart, Lean>()

    private class LeanArm(
        val path: List<ModelPart>,
        val splay: Float,
    )

    private val arms = IdentityHashMap<ModelPart, LeanArm>()
    private val armsOf = IdentityHashMap<ModelPart, List<ModelPart>>()

    /**
     * True if the part or any of its descendants has cubes of its own.
     */
    private fun draws(part: ModelPart): Boolean =
        part.ownCubes.isNotEmpty() || part.namedChildren.values.any(::draws)

    fun mark(
        root: ModelPart,
        leaningByPack: Boolean,
    ): Boolean {
        // Removes this root's earlier entries first, so re-marking a root, or turning leaning off,
        // leaves nothing stale behind.
        roots.remove(root)?.let {
            legs.remove(it.rightLeg)
            legs.remove(it.leftLeg)
        }
        armsOf.remove(root)?.let { parts -> parts.forEach(arms::remove) }
        if (!leaningByPack || !root.hasChild(RIGHT_LEG) || !root.hasChild(LEFT_LEG)) return false

        val lean = Lean(root.getChild(RIGHT_LEG), root.getChild(LEFT_LEG))
        if (!draws(lean.rightLeg) || !draws(lean.leftLeg)) return false
        roots[root] = lean
        legs[lean.rightLeg] = lean
        legs[lean.leftLeg] = lean

        val found = ArrayList<ModelPart>()
        for (side in HumanoidArm.entries) {
            val arm = PackArms.find(root, side) ?: continue
            arms[arm.part] =
                LeanArm(
                    arm.path.drop(1).dropLast(1),
                    if (side == HumanoidArm.RIGHT) ARM_SPLAY else -ARM_SPLAY,
                )
            found.add(arm.part)
        }
        if (found.isNotEmpty()) armsOf[root] = found
        return true
    }

    private val turn = Quaternionf()
    private val leg = Matrix4f()
    private val undo = Matrix4f()
    private val back = Matrix4f()

    private const val RIGHT_LEG = "right_leg"
    private const val LEFT_LEG = "left_leg"

    // target pitch and sideways splay of a pack arm while leaning
    private const val ARM_BACK = 1.0f
    private const val ARM_SPLAY = 0.15f

    fun afterTranslate(part: ModelPart, poseStack: PoseStack) {
        if (roots.isEmpty()) return
        roots[part]?.let { lean ->
            lean.hipY = lean.rightLeg.y / 16f
            lean.hipZ = lean.rightLeg.z / 16f
            poseStack.rotateAround(turn.rotationX(-0.5f), 0f, lean.hipY, lean.hipZ)
            return
        }
        arms[part]?.let {
            reachBack(part, it, poseStack)
            return
        }
        val lean = legs[part] ?: return
        // A zero scale would make the leg matrix non-invertible.
        if (part.xScale == 0f || part.yScale == 0f || part.zScale == 0f) return
        leg.translation(part.x / 16f, part.y / 16f, part.z / 16f)
            .rotate(turn.rotationZYX(part.zRot, part.yRot, part.xRot))
            .scale(part.xScale, part.yScale, part.zScale)
        back.translation(0f, lean.hipY, lean.hipZ).rotateX(0.5f).translate(0f, -lean.hipY, -lean.hipZ)
        // undo = L⁻¹·B·L, where L is the leg's own transform. Since L is already applied, the net
        // result is B·L: the 0.5 rad back-rotation about the hip happens in the parent frame and
        // offsets the root's -0.5 rad lean.
        leg.invert(undo).mul(back).mul(leg)
        poseStack.mulPose(undo)
    }

    private fun reachBack(
        part: ModelPart,
        arm: LeanArm,
        poseStack: PoseStack,
    ) {
        PackArms.turnTo(part, arm.path, ARM_BACK, arm.splay, poseStack)
    }
}
