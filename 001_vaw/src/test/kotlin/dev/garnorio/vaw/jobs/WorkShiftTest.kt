/*
 * Exercises a villager's work shift in a test world. It covers the tool moving between its stowed
 * and working slots at the edges of the shift, a delivery done before fieldwork, breaks at low
 * productivity, pathfinding near the job site, and the walk target used on the way to a potential
 * job site. The tests share one world and one station position. The field helper lays out ripe
 * wheat, and the ripe helper counts plots still at full age, so harvesting shows as a falling
 * count.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.JobSiteApproach
import dev.garnorio.vaw.config.CoreConfig
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.GoToPotentialJobSite
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.Container
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkShiftTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    @Test
    fun `the tool comes out at the start of the shift and is stowed at its end, when the pockets are emptied`() {
        world.place(site, "composter")
        world.place(site.east(), "oak_shelf")
        world.place(site.offset(-1, 0, 0), "chest")
        val farmer = world.villager(site.offset(0, 0, 2), "farmer", site)
        Tools.setStowed(farmer, stack("iron_hoe"))
        farmer.inventory.addItem(stack("wheat", 5))
        // Each day time is set just before the point where the test expects the shift to begin or
        // end. After 20 ticks the stowed hoe is the working tool. After 100 more from 8990 the hoe
        // is stowed again and the 5 wheat have gone to the chest west of the station.
        world.level.dayTime = 1990
        world.tick(20)
        assertEquals(item("iron_hoe"), Tools.working(farmer).item)
        world.level.dayTime = 8990
        world.tick(100)
        assertEquals(item("iron_hoe"), Tools.stowed(farmer).item)
        assertTrue(Tools.working(farmer).isEmpty)
        val chest = world.level.getBlockEntity(site.offset(-1, 0, 0)) as Container
        assertEquals(5, chest.countItem(Items.WHEAT))
        assertEquals(0, farmer.inventory.countItem(Items.WHEAT))
    }

    /** A composter station with a hoe on its shelf and [ripe] plots of ripe wheat in a row south of it. */
    private fun field(ripe: Int): List<BlockPos> {
        world.place(site, "composter")
        world.place(site.east(), "oak_shelf")
        world.fill(site.east(), stack("iron_hoe"))
        val wheat = StandInWorld.block("wheat") as CropBlock
        // Plots run five to a row, starting at x = -2 and z = 2. For example, plot 7 sits at (0,
        // 64, 3), because 7 % 5 = 2 gives x = 0 and 7 / 5 = 1 gives z = 3.
        return (0 until ripe).map { BlockPos(-2 + it % 5, 64, 2 + it / 5) }.onEach {
            world.place(it.below(), "farmland")
            // Age 7 is set explicitly, so every plot counts as ripe at the start.
            world.place(it, wheat, wheat.getStateForAge(7))
        }
    }

    /**
     * A plot counts only while its block is still a crop at full age. A harvested or replaced
     * block makes the as? cast yield null, and the plot is not counted.
     */
    private fun ripe(plots: List<BlockPos>) = plots.count { (world.level.getBlockState(it).block as? CropBlock)?.isMaxAge(world.level.getBlockState(it)) == true }

    @Test
    fun `a worker first carries what it has to the shelf that ordered it, then works its field`() {
        val plots = field(1)
        val barrel = BlockPos(6, 64, 0)
        world.place(barrel, "barrel")
        world.place(barrel.east(), "oak_shelf")
        // The fisherman's shelf is the one the test expects to receive the farmer's string.
        val shelf = world.fill(barrel.east(), stack("stick", 3))
        world.villager(barrel.offset(0, 0, 2), "fisherman", barrel)
        val farmer = world.villager(site.offset(0, 0, 3), "farmer", site)
        farmer.inventory.addItem(stack("string", 32))
        // Ticking stops as soon as any string reaches the shelf, for at most 100 ticks. The
        // following check therefore sees the moment of delivery, with the single plot still
        // unharvested.
        repeat(100) { if (shelf.countItem(Items.STRING) == 0) world.tick() }
        assertEquals(32, shelf.countItem(Items.STRING))
        assertEquals(1, ripe(plots))
        // Sixty more ticks are enough for the plot to be harvested.
        world.tick(60)
        assertEquals(0, ripe(plots))
    }

    @Test
    fun `a worker below full productivity takes breaks between its tasks`() {
        val plots = field(10)
        // With productivity at 0.05 and 20-tick breaks, some but not all of the ten plots are
        // harvested after 40 ticks, and 400 more ticks finish them.
        CoreConfig.setForTesting(CoreConfig.PRODUCTIVITY, 0.05)
        CoreConfig.setForTesting(CoreConfig.BREAK_TICKS, 20)
        world.villager(site.offset(0, 0, 1), "farmer", site)
        world.tick(40)
        assertTrue(ripe(plots) in 1..9, "ripe ${ripe(plots)}")
        world.tick(400)
        assertEquals(0, ripe(plots))
    }

    @Test
    fun `a villager keeps out of water and forgets it could not reach its job site once beside it`() {
        world.place(site, "composter")
        val farmer = world.villager(site.offset(0, 0, 5), "farmer", site)
        // The can't-reach memory, set five blocks from the composter, survives a tick and is
        // cleared only once the villager stands at (0.5, 64, 1.5) beside the site. The water malus
        // of 32 is expected after that first tick.
        farmer.brain.setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, 0L)
        world.tick()
        assertEquals(32f, farmer.getPathfindingMalus(PathType.WATER))
        assertTrue(farmer.brain.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE))
        farmer.snapTo(0.5, 64.0, 1.5)
        world.tick()
        assertFalse(farmer.brain.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE))
    }

    @Test
    fun `the walk to a potential job site aims at the end of a path beside the site, and not once in reach`() {
        world.place(site, "composter")
        val villager = world.villager(site.offset(8, 0, 0))
        villager.brain.setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(world.level.dimension(), site))
        // Starting a path to the block east of the composter gives the walk a path end beside the
        // site.
        villager.navigation.moveTo(1.5, 64.0, 0.5, 0, 0.5)
        val walk = object : GoToPotentialJobSite(0.5f) {
            // Where JobSiteApproachMixin injects: the tail of the vanilla tick.
            override fun tick(level: ServerLevel, villager: Villager, now: Long) {
                super.tick(level, villager, now)
                JobSiteApproach.onWalkToPotentialJobSite(villager, level, this, now)
            }
        }
        // While the villager is far away, the walk target is the path end east of the site. Once
        // the villager stands there, the target becomes the site itself.
        walk.tryStart(world.level, villager, 0)
        walk.tickOrStop(world.level, villager, 20)
        assertEquals(site.east(), walkTarget(villager))
        villager.snapTo(1.5, 64.0, 0.5)
        walk.tickOrStop(world.level, villager, 40)
        assertEquals(site, walkTarget(villager))
    }

    /**
     * Reads the block of the current walk target. get() throws when the memory is absent.
     */
    private fun walkTarget(villager: Villager) = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).get().target.currentBlockPosition()

    private fun item(id: String) = StandInWorld.item(id)
}
