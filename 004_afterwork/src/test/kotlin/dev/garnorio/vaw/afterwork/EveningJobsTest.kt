/*
 * Drives each evening job through a live EveningWorld. A test places blocks, spawns MixedVillager
 * instances and sets the day time or brain activity, then polls runUntil, which ticks the server
 * until a condition holds or a tick limit runs out. The hooks under test are reached through
 * MixedVillager's overridden behaviors and tick methods, while a few tests call AfterWorkHooks or
 * Evening directly. Config changes made with setForTesting last until stop closes the world, which
 * reloads the config from the config directory.
 */
package dev.garnorio.vaw.afterwork

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.evening.Children
import dev.garnorio.vaw.afterwork.evening.Evening
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.binding.BindingService
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.GlobalPos
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.Container
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.JukeboxPlayable
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CakeBlock
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.CandleBlock
import net.minecraft.world.level.block.HorizontalDirectionalBlock
import net.minecraft.world.level.block.TrapDoorBlock
import net.minecraft.world.level.block.entity.JukeboxBlockEntity
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each evening job, run through the hooks the game calls, on a small world. */
class EveningJobsTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * server and level.
     */
    private val world = EveningWorld()
    private val level = world.level

    /**
     * Runs after every test, failed ones included, so the server is stopped and the config
     * reloaded before the next world is built.
     */
    @AfterEach
    fun stop() = world.close()

    @Test
    fun `after work villagers gather about a bell`() {
        val bell = BlockPos(6, 64, 0)
        world.set(bell, Blocks.BELL.defaultBlockState())
        val villager = world.villager(-6, 0)
        // The villager starts 12 blocks west of the bell. Success is a Manhattan distance of 2 to
        // 6 within 400 ticks, and the message lambda reports the final position if that fails.
        assertTrue(world.runUntil(400) { villager.blockPosition().distManhattan(bell) in 2..6 }) { villager.position().toString() }
    }

    @Test
    fun `candles are lit after work, and at bedtime lights go out and the shutters by the bed close, to open in the morning`() {
        val campfire = world.campfire(BlockPos(0, 64, 0))
        val candle = BlockPos(3, 64, 3)
        world.set(candle, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, false))
        val bed = world.bed(BlockPos(-6, 64, 6))
        val shutter = BlockPos(-8, 65, 6)
        world.set(shutter.relative(Direction.WEST), Blocks.GLASS.defaultBlockState())
        // A closed trapdoor facing east, with glass on its west side.
        world.set(shutter, Blocks.OAK_TRAPDOOR.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST).setValue(TrapDoorBlock.OPEN, false))
        val villager = world.villager(-3, 3)
        world.home(villager, bed)

        // The world starts at day time 10000 with the villager in MEET, and the candle is expected
        // to be lit from there.
        assertTrue(world.runUntil(600) { level.getBlockState(candle).getValue(CandleBlock.LIT) })

        // Bedtime comes from moving the clock and switching the brain to REST directly. The
        // trapdoor's OPEN flag is then expected to be set, and both the candle and the campfire to
        // be unlit.
        level.dayTime = 13_300
        villager.brain.setActiveActivity(Activity.REST)
        assertTrue(world.runUntil(1200) { level.getBlockState(shutter).getValue(TrapDoorBlock.OPEN) })
        assertFalse(level.getBlockState(candle).getValue(CandleBlock.LIT))
        assertFalse(level.getBlockState(campfire).getValue(CampfireBlock.LIT))

        // 25000 wraps to time of day 1000, the next morning. With IDLE, the trapdoor's OPEN flag
        // is expected to clear again.
        level.dayTime = 25_000
        villager.brain.setActiveActivity(Activity.IDLE)
        assertTrue(world.runUntil(600) { !level.getBlockState(shutter).getValue(TrapDoorBlock.OPEN) })
    }

    @Test
    fun `a villager stays up until its own bedtime, then lights the candle by its bed and waits before lying down`() {
        val bed = world.bed(BlockPos(0, 64, 0))
        val candle = BlockPos(1, 64, 0)
        world.set(candle, Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.LIT, false))
        val villager = world.villager(2, 2, activity = Activity.REST).also { it.uuid = UUID(1, 2) }
        world.home(villager, bed)
        // The UUID is set before Evening.bedtime is read.
        val bedtime = Evening.bedtime(villager, level)

        // The clock moves on by a tick before the villager steps.
        level.dayTime = bedtime - 2
        // At bedtime - 2 the stepping villager sees bedtime - 1 and still stays up. At bedtime - 1
        // it sees bedtime itself and no longer does.
        world.run(1)
        assertTrue(AfterWorkHooks.staysUp(level, villager))
        level.dayTime = bedtime - 1
        world.run(1)
        assertFalse(AfterWorkHooks.staysUp(level, villager))

        // SleepInBed: by its bed it lights the candle and waits while it burns (60 ticks), then puts it out and lies down.
        assertTrue(world.runUntil(2) { level.getBlockState(candle).getValue(CandleBlock.LIT) })
        // Counting from the tick the candle was first seen lit, 59 more ticks leave it lit and the
        // villager awake. The 60th puts it out, and the villager is then asleep with the bed's
        // OCCUPIED flag set.
        world.run(59)
        assertTrue(level.getBlockState(candle).getValue(CandleBlock.LIT))
        assertFalse(villager.isSleeping)
        world.run(1)
        assertFalse(level.getBlockState(candle).getValue(CandleBlock.LIT))
        assertTrue(villager.isSleeping)
        assertTrue(level.getBlockState(bed).getValue(BedBlock.OCCUPIED))
    }

    @Test
    fun `two well-fed villagers in beds side by side have a child at bedtime, unless the config turns it off`() {
        val first = world.bed(BlockPos(0, 64, 0))
        val second = world.bed(BlockPos(1, 64, 0))
        world.bed(BlockPos(4, 64, 0))
        val (a, b) = listOf(world.villager(0, 3, activity = Activity.REST), world.villager(1, 3, activity = Activity.REST))
        world.home(a, first)
        world.home(b, second)
        // A chance of 1.0 makes breeding certain whenever it is allowed, so the child counts below
        // are exact.
        AfterWorkConfig.setForTesting(AfterWorkConfig.BEDTIME_BREEDING_CHANCE, 1.0)
        // Past every villager's own bedtime and too late for chores before bed: they go straight to bed.
        level.dayTime = 14_500
        // Babies within 8 blocks of the first bed's box.
        fun children() = level.getEntitiesOfClass(Villager::class.java, AABB(first).inflate(8.0)) { it.isBaby }
        // Sets both villagers to the given activity and waits up to 20 ticks for both to match the
        // given sleeping state.
        fun both(activity: Activity, asleep: Boolean) {
            listOf(a, b).forEach { it.brain.setActiveActivity(activity) }
            assertTrue(world.runUntil(20) { a.isSleeping == asleep && b.isSleeping == asleep })
        }

        // With bedtime breeding off, breedsOnlyAtBedtime is false, and going to bed yields no
        // child.
        AfterWorkConfig.setForTesting(AfterWorkConfig.BEDTIME_BREEDING, false)
        assertFalse(AfterWorkHooks.breedsOnlyAtBedtime())
        both(Activity.REST, asleep = true)
        assertEquals(0, children().size)

        // Up again (idle, when the game's own breeding is held off), and back to bed with bedtime breeding on.
        AfterWorkConfig.setForTesting(AfterWorkConfig.BEDTIME_BREEDING, true)
        assertTrue(AfterWorkHooks.breedsOnlyAtBedtime())
        // MixedVillager's VillagerMakeLove start check fails while breedsOnlyAtBedtime is true, so
        // staying idle yields no child.
        both(Activity.IDLE, asleep = false)
        assertEquals(0, children().size)
        both(Activity.REST, asleep = true)
        // The second bedtime, with the setting on, yields exactly one baby. The first parent's
        // food level is then expected at 0, down from the 12 each villager spawns with.
        assertEquals(1, children().size)
        assertEquals(0, a.vawGetFoodLevel())
    }

    @Test
    fun `children dance by a playing jukebox in the evening`() {
        val jukebox = BlockPos(6, 64, 0)
        // Paper given the JUKEBOX_PLAYABLE component is put in the jukebox as its item.
        world.set(jukebox, Blocks.JUKEBOX.defaultBlockState())
        (level.getBlockEntity(jukebox) as JukeboxBlockEntity).setTheItem(
            ItemStack(Items.PAPER).apply { set(DataComponents.JUKEBOX_PLAYABLE, JukeboxPlayable(6000)) })
        // A negative age makes the villager a baby, and -24000 leaves it one for 24000 ticks of
        // aging.
        val child = world.villager(-6, 0, food = 6).also { it.age = -24_000 }
        // Limits children to DANCE. Because this is shared static state, the finally block resets
        // it to null even when an assertion fails.
        Children.onlyForTesting = Children.Kind.DANCE
        try {
            assertTrue(world.runUntil(600) { Children.doing(child) == Children.Kind.DANCE })
            assertTrue(child.blockPosition().distManhattan(jukebox) <= 6)
        } finally {
            Children.onlyForTesting = null
        }
    }

    @Test
    fun `a farmer keeps potatoes back, cooks them on the campfire, and a hungry villager dines on them`() {
        val campfire = world.campfire(BlockPos(0, 64, 0))
        val composter = BlockPos(8, 64, 6)
        world.set(composter, Blocks.COMPOSTER.defaultBlockState())
        world.set(composter.east(), Blocks.OAK_SHELF.defaultBlockState())
        val farmer = world.villager(6, 6)
        // The farmer gets FARMER and the composter as its job site before BindingService.scanNow
        // is called for it.
        farmer.villagerData = farmer.villagerData.withProfession(
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER))
        farmer.brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), composter))
        BindingService.scanNow(farmer, level)
        farmer.inventory.addItem(ItemStack(Items.POTATO, 4))
        // The diner starts at food 4, so any meal lifts it above the value checked below.
        val diner = world.villager(-5, -5, food = 4)

        // Cooking needs the campfire recipes that the world's reloadResources loaded. Success is a
        // fed diner and a farmer holding fewer than 4 potatoes.
        assertTrue(world.runUntil(1200) { diner.vawGetFoodLevel() > 4 })
        assertTrue(farmer.inventory.countItem(Items.POTATO) < 4)
    }

    @Test
    fun `villagers path around campfires, and once all are in bed the fires go out`() {
        val campfire = world.campfire(BlockPos(0, 64, 0))
        val villager = world.villager(4, 4)
        val search = PathfindingContext(level, villager)
        // onPathSearch is given the search context before pathType and nodeType are asked about
        // it.
        AfterWorkHooks.onPathSearch(search, villager)
        // The lit campfire's own block becomes FIRE even though OPEN was passed in, and the
        // diagonal neighbor's DAMAGING_IN_NEIGHBOR becomes BLOCKED.
        assertEquals(PathType.FIRE, AfterWorkHooks.pathType(search, 0, 64, 0, PathType.OPEN))
        assertEquals(PathType.BLOCKED, AfterWorkHooks.nodeType(search, 1, 64, 1, PathType.DAMAGING_IN_NEIGHBOR))

        // Too late for chores before bed (dousing the fire itself): the villager goes straight to bed.
        level.dayTime = 14_500
        // With REST at 14500 and a bed homed, the campfire is expected to be out within 200 ticks
        // and the villager asleep.
        villager.brain.setActiveActivity(Activity.REST)
        world.home(villager, world.bed(BlockPos(4, 64, 4)))
        assertTrue(world.runUntil(200) { !level.getBlockState(campfire).getValue(CampfireBlock.LIT) })
        assertTrue(villager.isSleeping)
    }

    @Test
    fun `the table setter sets a meal on the table from the cabinet, and a hungry diner sits down facing it to eat`() {
        val table = BlockPos(0, 64, 0)
        // The table is a grass block with oak stairs to its north as its one seat. The cabinet is
        // a chest holding one cake in slot 0.
        world.set(table, Blocks.GRASS_BLOCK.defaultBlockState())
        world.set(table.relative(Direction.NORTH), Blocks.OAK_STAIRS.defaultBlockState())
        val cabinet = BlockPos(6, 64, 0)
        world.set(cabinet, Blocks.CHEST.defaultBlockState())
        (level.getBlockEntity(cabinet) as Container).setItem(0, ItemStack(Items.CAKE))
        val setter = world.villager(6, 3)
        // Only the setter is given the cabinet; every other villager gets null.
        VawApi.registerTableSetters { if (it === setter) cabinet else null }
        val diner = world.villager(-5, 4, food = 4)

        assertTrue(world.runUntil(1200) { level.getBlockState(table.above()).`is`(Blocks.CAKE) })
        // Its part done, the setter goes off to work, so the table's one seat is the diner's (a fed
        // setter at leisure may otherwise rest on it first).
        setter.brain.setActiveActivity(Activity.WORK)
        // seatedAtTable reports the table block the diner sits at.
        assertTrue(world.runUntil(1200) { Evening.seatedAtTable(diner) == table })
        // The diner is turned to yaw 90. One tick later it is expected to face south, from its
        // seat north of the table toward the table.
        diner.yRot = 90f
        world.run(1)
        assertEquals(Direction.SOUTH.toYRot(), diner.yRot)
        // The cake counts as eaten once it is gone or has at least one bite taken.
        assertTrue(world.runUntil(400) { level.getBlockState(table.above()).let { !it.`is`(Blocks.CAKE) || it.getValue(CakeBlock.BITES) > 0 } })

        world.set(table.east(), Blocks.OAK_SLAB.defaultBlockState())
        // standsOnSlab is asked about a cake state at the block above the new slab east of the
        // table.
        assertTrue(AfterWorkHooks.standsOnSlab(Blocks.CAKE.defaultBlockState(), level, table.east().above()))
    }
}
