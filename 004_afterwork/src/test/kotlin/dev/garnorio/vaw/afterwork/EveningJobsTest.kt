package dev.garnorio.vaw.afterwork

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each evening job, run through the hooks the game calls, on a small world. */
class EveningJobsTest {
    private val world = EveningWorld()
    private val level = world.level

    @AfterEach
    fun stop() = world.close()

    @Test
    fun `after work villagers gather about a bell`() {
        val bell = BlockPos(6, 64, 0)
        world.set(bell, Blocks.BELL.defaultBlockState())
        val villager = world.villager(-6, 0)
        assertTrue(world.runUntil(400) { villager.blockPosition().distManhattan(bell) in 2..6 }) { villager.position().toString() }
    }
}
