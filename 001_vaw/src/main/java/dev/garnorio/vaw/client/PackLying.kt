/*
 * Turns the arm parts of models marked as lying to a pitch of -3.4 rad, rolled by 0.35 rad on the
 * right and -0.35 rad on the left. PackArms finds the arms and cancels their parents' rotation.
 * mark must run for a root before afterTranslate can change its arms.
 */
package dev.garnorio.vaw.client

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.HumanoidArm
import java.util.IdentityHashMap

@Suppress("ktlint:standard:property-naming")
object PackLying {
    private class LyingArm(
        val path: List<ModelPart>,
        val inward: Float,
    )

    private val arms = IdentityHashMap<ModelPart, LyingArm>()

    // arm parts marked per root, so a root can clear its own before re-marking
    private val armsOf = IdentityHashMap<ModelPart, List<ModelPart>>()

    fun mark(
        root: ModelPart,
        lyingByPack: Boolean,
    ) {
        armsOf.remove(root)?.let { parts -> parts.forEach(arms::remove) }
        if (!lyingByPack) return
        val found = ArrayList<ModelPart>()
        for (side in HumanoidArm.entries) {
            val arm = PackArms.find(root, side) ?: continue
            val inward = if (side == HumanoidArm.RIGHT) 0.35f else -0.35f
            // The stored path drops the root and the arm, leaving the parents that turnTo cancels.
            arms[arm.part] = LyingArm(arm.path.drop(1).dropLast(1), inward)
            found.add(arm.part)
        }
        if (found.isNotEmpty()) armsOf[root] = found
    }

    // target pitch of a pack arm while lying
    private const val ARM_PRONE = -3.4f

    fun afterTranslate(
        part: ModelPart,
        poseStack: PoseStack,
    ) {
        // Skips the lookup for every part while no arm is marked.
        if (arms.isEmpty()) return
        arms[part]?.let { PackArms.turnTo(part, it.path, ARM_PRONE, it.inward, poseStack) }
    }
}
