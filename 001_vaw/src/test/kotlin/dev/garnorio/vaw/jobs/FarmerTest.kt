/*
 * Tests the farmer's field work in a fresh test world. `field` lays a 7×7 ground square at y 63
 * with a composter station, a shelf holding an iron hoe, and farmland plots of wheat at given
 * ages. Each test spawns a farmer bound to the composter, gives it seeds and ticks the world. It
 * then checks crop ages through `age`, tilled blocks or the composter level.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.block
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.CropBlock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FarmerTest {
    /**
     * JUnit makes a new instance per test method, so each test starts from its own empty world.
     */
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)
    /**
     * Cast to `CropBlock` so plots can be set and read by age.
     */
    private val wheat = block("wheat") as CropBlock

    /** A composter station with its shelf and a hoe on it, on [ground]; [farmland] plots grow [ages] of wheat (null: bare). */
    private fun field(ground: String, vararg plots: Pair<BlockPos, Int?>) {
        // Ground sits one below y 64, where the station and the crops are.
        for (x in -3..3) for (z in -3..3) world.place(BlockPos(x, 63, z), ground)
        world.place(site, "composter")
        world.place(site.east(), "oak_shelf")
        world.fill(site.east(), stack("iron_hoe"))
        for ((pos, age) in plots) {
            world.place(pos.below(), "farmland")
            // A null age leaves the plot as bare farmland with nothing planted.
            age?.let { world.place(pos, wheat, wheat.getStateForAge(it)) }
        }
    }

    /**
     * Null means no wheat at that position, so a bare plot is told apart from freshly sown wheat
     * of age 0.
     */
    private fun age(pos: BlockPos) = world.level.getBlockState(pos).let { if (it.block == wheat) wheat.getAge(it) else null }

    @Test
    fun `a farmer harvests and replants ripe wheat, sows bare farmland and tills ground for its seed`() {
        // Age 7 is wheat's ripe age.
        val ripe = BlockPos(2, 64, 2)
        val bare = BlockPos(-2, 64, 2)
        field("dirt", ripe to 7, bare to null)
        // The only water in this field, at a corner, next to which ground can be tilled.
        world.place(BlockPos(-3, 63, -3), Blocks.WATER)
        val farmer = world.villager(site.offset(0, 0, 2), "farmer", site)
        farmer.inventory.addItem(stack("wheat_seeds", 4))
        world.tick(200)
        // Age 0 at the ripe plot means it was harvested and then replanted.
        assertEquals(0, age(ripe))
        assertEquals(0, age(bare))
        // Counts wheat of any age over the whole 7×7 square at y 64; more than the two given plots
        // means the farmer also sowed ground it tilled itself.
        val sown = BlockPos.betweenClosed(-3, 64, -3, 3, 64, 3).count { age(it) != null }
        assertTrue(sown > 2, "sown $sown")
    }

    @Test
    fun `a farmer tills the ground beside the water first`() {
        field("dirt")
        val water = BlockPos(1, 63, 1)
        world.place(water, Blocks.WATER)
        world.villager(site.offset(0, 0, 2), "farmer", site).inventory.addItem(stack("wheat_seeds", 1))
        world.tick(100)
        val tilled = BlockPos.betweenClosed(-3, 63, -3, 3, 63, 3).filter { world.level.getBlockState(it).block == block("farmland") }
        // Each tilled block must be at Chebyshev distance 1 from the water. For example, (2, 63,
        // 2) gives max(1, 1) = 1 and passes, while (3, 63, 1) gives 2 and fails.
        assertTrue(tilled.isNotEmpty() && tilled.all { maxOf(Math.abs(it.x - water.x), Math.abs(it.z - water.z)) == 1 }, "tilled $tilled")
    }

    @Test
    fun `a farmer composts the seed it has no room for, and puts the bone meal on its crops`() {
        val young = BlockPos(2, 64, 2)
        // Two bone meals: one from the composter the farmer fills to 7 (it turns on its tick), one from the full one set below.
        field("stone", young to 2)
        // Set to 1.0 before the farmer spawns.
        CoreConfig.setForTesting(CoreConfig.FIELD_USE_CHANCE, 1.0)
        val farmer = world.villager(site.offset(0, 0, 2), "farmer", site)
        farmer.inventory.addItem(stack("wheat_seeds", 10))
        world.tick(60)
        // Fewer than ten seeds left means some went into the composter.
        assertTrue(farmer.inventory.countItem(item("wheat_seeds")) < 10)
        assertTrue(world.level.getBlockState(site).getValue(ComposterBlock.LEVEL) > 0)
        // Level 8 is the composter's full state, from which its bone meal is taken.
        world.level.setBlockAndUpdate(site, world.level.getBlockState(site).setValue(ComposterBlock.LEVEL, 8))
        world.tick(60)
        assertEquals(4, age(young))
    }
}
