package dev.garnorio.vaw.client

import dev.garnorio.vaw.api.VawAttachments
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.core.BlockPos
import net.minecraft.util.LightCoordsUtil
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.LightLayer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Extraction side of the line: gathering where it runs this frame, and the hooks that keep the
 * angler from being culled off screen while it is being held.
 */
object FishingLines {
    /** Render state key the extracted line is stored under. */
    val LINE: RenderStateDataKey<CastLine?> = RenderStateDataKey.create { "vaw:fishing_line" }

    /** The line this frame, or nothing at all if the villager isn't cast */
    fun extract(villager: Villager, state: VillagerRenderState, partialTicks: Float) {
        val line = villager.getAttached(VawAttachments.FISHING_LINE)
        // Babies never show a line, even with one attached. Clearing the key tells the layer to
        // draw nothing.
        if (line == null || villager.isBaby) {
            state.setData(LINE, null)
            return
        }

        val level = villager.level()
        // Adding partialTicks to the game time keeps the bob smooth between ticks.
        val bobberY = CastLines.bobberHeight(level.gameTime.toDouble() + partialTicks, line.bite)
        // The bobber is centred horizontally on its water block.
        val bobber = Vec3(line.water.x + 0.5, line.water.y + bobberY, line.water.z + 0.5)
        val tip = CastLines.rodTip(
            Mth.lerp(partialTicks, villager.yBodyRotO, villager.yBodyRot),
            villager.mainArm == HumanoidArm.RIGHT,
            villager.scale,
        )
        // The rod offset is added to the interpolated eye position, giving the tip in world space.
        val eye = villager.getEyePosition(partialTicks).add(tip.x, tip.y, tip.z)
        val pos = BlockPos.containing(bobber)
        // Light is sampled where the bobber sits. At the resting height of about water.y + 0.89,
        // that is still the water block itself.
        val light = LightCoordsUtil.pack(
            level.getBrightness(LightLayer.BLOCK, pos),
            level.getBrightness(LightLayer.SKY, pos),
        )
        state.setData(LINE, CastLine(eye, bobber, light))
    }

    /** Whether this entity's rod is out and the line should be drawn */
    fun castRod(owner: LivingEntity?): Boolean =
        owner is Villager && owner.getAttached(VawAttachments.FISHING_LINE) != null

    /**
     * The bobber lies outside a casting villager's own bounding box. Widen the box to the water
     * block and the block above it, so the line isn't culled while the villager is off screen.
     */
    fun cullingBox(entity: Entity, box: AABB): AABB {
        val line = (entity as? Villager)?.getAttached(VawAttachments.FISHING_LINE) ?: return box
        // Unites the villager's box with the water block stretched one block up, so it covers the
        // floating bobber.
        return box.minmax(AABB(line.water).expandTowards(0.0, 1.0, 0.0))
    }
}
