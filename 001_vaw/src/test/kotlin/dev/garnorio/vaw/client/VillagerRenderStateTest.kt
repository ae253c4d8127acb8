/*
 * Drives the two render-state extractors, RestPoses.extract and FishingLines.extract, on a real
 * Villager in a ClientLevel, then reads back what they store on a VillagerRenderState. Each test
 * instance has one level, one villager and one state. Each later extract writes over the earlier
 * data on the same state. That is why the sitting case must read back a zero lift and the baby
 * case a null line, rather than values left from the first extract.
 */
package dev.garnorio.vaw.client

import dev.garnorio.vaw.api.FishingLine
import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.entity.state.VillagerRenderState
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.lighting.LevelLightEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** What the villager renderer's extraction (VillagerRendererMixin) puts on the render state. */
class VillagerRenderStateTest {
    private val level = ClientLevel(
        ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld")),
        Holder.direct(Biome()), LevelLightEngine(),
    )
    private val villager = Villager(EntityType.VILLAGER, level).also {
        it.setPos(0.5, 64.0, 0.5)
        level.addFreshEntity(it)
    }
    private val state = VillagerRenderState()

    @Test
    fun `the pose comes from the attachment, and only a lying villager is lifted`() {
        level.addFreshEntity(ItemEntity(level, 0.5, 64.0, 0.5, ItemStack(Items.BREAD)))
        villager.setAttached(VawAttachments.REST_POSE, RestPose.LYING)
        RestPoses.extract(villager, state)
        assertEquals(RestPose.LYING, state.getData(RestPoses.POSE))
        // The lift is a float, so it is compared with a tolerance. A lying pose gives 0.25.
        assertEquals(0.25f, state.getData(RestPoses.LIFT)!!, 1e-6f)

        villager.setAttached(VawAttachments.REST_POSE, RestPose.SITTING)
        RestPoses.extract(villager, state)
        assertEquals(RestPose.SITTING, state.getData(RestPoses.POSE))
        // The same state object is reused, so switching to SITTING must reset the lift to exactly
        // 0 rather than leave the earlier 0.25.
        assertEquals(0f, state.getData(RestPoses.LIFT))
    }

    @Test
    fun `the line ends in a bobber on the attached water, and a baby shows none`() {
        // The water block is at (4, 63, 0). The bobber sits at the block's centre in x and z (4.5
        // and 0.5) and at 63 plus CastLines.SURFACE in y.
        villager.setAttached(VawAttachments.FISHING_LINE, FishingLine(BlockPos(4, 63, 0), 1000L))
        FishingLines.extract(villager, state, 0f)
        val line = state.getData(FishingLines.LINE)!!
        assertEquals(4.5, line.bobber.x)
        assertEquals(63 + CastLines.SURFACE, line.bobber.y, 1e-9)
        assertEquals(0.5, line.bobber.z)

        // An age of -24000 makes the villager a baby, so this extract must clear the line set just
        // above.
        villager.setAge(-24000)
        FishingLines.extract(villager, state, 0f)
        assertNull(state.getData(FishingLines.LINE))
    }
}
