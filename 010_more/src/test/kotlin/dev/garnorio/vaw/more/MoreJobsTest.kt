/*
 * Runs each added profession, and the job-site rules, in a small world from MoreWorld, driven only
 * by ticking the server and the villager hooks. Each test builds its own level, places blocks and
 * shelves, and adds the worker with its job site already claimed. It then ticks a set number of
 * times and asserts the end state in blocks, inventories, equipment and brain memories. Tools are
 * supplied on shelves next to the job site. The shelf helper fills a shelf slot by slot and
 * returns it, so a test can later read what was delivered to it.
 */
package dev.garnorio.vaw.more

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.more.beekeeper.BeekeeperHat
import dev.garnorio.vaw.more.chef.ChefTrades
import dev.garnorio.vaw.more.lumberjack.ChoppingBlock
import dev.garnorio.vaw.more.lumberjack.ChoppingBlockEntity
import dev.garnorio.vaw.more.lumberjack.Planting
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.BeehiveBlock
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.ComposterBlock
import net.minecraft.world.level.block.entity.ShelfBlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Each added profession at work in a small world, driven by the hooks the game calls. */
class MoreJobsTest {
    /**
     * One shared object whose init starts the mods once; every test still makes a new level.
     */
    private val world = MoreWorld

    @Test
    fun `the beekeeper smokes and shears a full hive, puts the fire out, feeds bees, clears the lawn and grows a flower`() {
        val level = world.level()
        val hive = BlockPos(0, 66, 0)
        // Honey level 5 is the top of the property's range, so the hive is full.
        level.setBlockAndUpdate(hive, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5))
        level.setBlockAndUpdate(hive.below(), Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false))
        shelf(level, hive.east(), ItemStack(Items.SHEARS), ItemStack(Items.BONE_MEAL, 8))
        val lawn = BlockPos(-2, 65, -2)
        level.setBlockAndUpdate(lawn.below(), Blocks.GRASS_BLOCK.defaultBlockState())
        level.setBlockAndUpdate(lawn, Blocks.SHORT_GRASS.defaultBlockState())
        // The id % 2 spreads the two bees over x 2.5 and 3.5 when their ids are consecutive.
        val bees = List(2) { EntityType.BEE.create(level, EntitySpawnReason.TRIGGERED)!!.also {
            it.setPos(2.5 + it.id % 2, 65.0, 2.5)
            level.addFreshEntity(it)
        } }
        val keeper = world.villager(level, "vaw_more:beekeeper", hive, BlockPos(3, 65, 3))
        // Bees take flowers as breeding food; the bees are checked to be in love at the end.
        keeper.inventory.addItem(ItemStack(Blocks.POPPY.asItem(), 2))

        // After 20 ticks the fire is lit but the honey is untouched: shearing waits for the smoke.
        world.tick(level, 20)
        assertTrue(level.getBlockState(hive.below()).getValue(CampfireBlock.LIT), "the campfire smokes the hive first")
        assertEquals(5, level.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL))
        // 300 ticks in all.
        world.tick(level, 280)

        assertEquals(0, level.getBlockState(hive).getValue(BeehiveBlock.HONEY_LEVEL))
        // Shearing a full hive gives three honeycomb.
        assertEquals(3, keeper.inventory.countItem(Items.HONEYCOMB))
        // The shears picked up from the shelf are still the keeper's working tool.
        assertTrue(Tools.working(keeper).`is`(Items.SHEARS))
        assertFalse(level.getBlockState(hive.below()).getValue(CampfireBlock.LIT))
        assertTrue(bees.all { it.isInLove })
        // The short grass is cleared, and bone meal on the bare grass grows a flower in its place.
        assertTrue(level.getBlockState(lawn).`is`(Blocks.POPPY))
    }

    @Test
    fun `the lumberjack fells a tree, replants the grid, composts spare saplings, makes sticks on order and parks the axe`() {
        val level = world.level()
        // Saplings take root in dirt, not in the stone floor.
        BlockPos.betweenClosed(-12, 64, -12, 12, 64, 12).forEach { level.setBlockAndUpdate(it, Blocks.DIRT.defaultBlockState()) }
        // Chopping block at the origin, its composter to the south and the axe's shelf to the
        // east.
        val block = BlockPos(0, 65, 0)
        level.setBlockAndUpdate(block, ChoppingBlock.BLOCK.defaultBlockState())
        level.setBlockAndUpdate(block.south(), Blocks.COMPOSTER.defaultBlockState())
        shelf(level, block.east(), ItemStack(Items.IRON_AXE))
        // A four-log trunk at x 4, z 4. The crown is one leaf block above it and one on each side
        // of the top log.
        val trunk = (65..68).map { BlockPos(4, it, 4) }
        trunk.forEach { level.setBlockAndUpdate(it, Blocks.OAK_LOG.defaultBlockState()) }
        val crown = listOf(BlockPos(4, 69, 4)) + Direction.Plane.HORIZONTAL.map { trunk.last().relative(it) }
        crown.forEach { level.setBlockAndUpdate(it, Blocks.OAK_LEAVES.defaultBlockState()) }
        // A fisherman whose shelf has string and orders sticks for a rod.
        val barrel = BlockPos(-4, 65, 0)
        level.setBlockAndUpdate(barrel, Blocks.BARREL.defaultBlockState())
        val order = shelf(level, barrel.south(), ItemStack(Items.STRING, 2))
        // Claims the barrel's ticket, so it counts as a working fisherman's site whose shelf takes
        // orders.
        world.site(level, barrel)
        val jack = world.villager(level, "vaw_more:lumberjack", block, BlockPos(2, 65, 2))
        // Ten saplings: eight end up in the grid and the spare ones raise the composter to level
        // 2.
        jack.inventory.addItem(ItemStack(Items.OAK_SAPLING, 10))

        world.tick(level, 600)

        assertTrue((trunk + crown).all { level.getBlockState(it).isAir })
        // The grid's spots for a chopping block at this position and this size.
        val grid = Planting.columns(block, 8)
        assertEquals(8, grid.count { level.getBlockState(it).`is`(Blocks.OAK_SAPLING) })
        assertEquals(2, level.getBlockState(block.south()).getValue(ComposterBlock.LEVEL))
        // The sticks are delivered onto the fisherman's shelf, next to the string.
        assertTrue(order.items.any { it.`is`(Items.STICK) })
        assertTrue(Tools.stowed(jack).`is`(Items.IRON_AXE))
        // The axe is held as stowed by the villager and is also seen on the chopping block.
        assertTrue((level.getBlockEntity(block) as ChoppingBlockEntity).axe.`is`(Items.IRON_AXE))
    }

    @Test
    fun `the chef cuts, sets the pot on the stove, cooks a meal for the table and prices it on the menu`() {
        // Farmer's Delight's own recipes: cabbage cut into leaves, leaves and a carrot cooked into soup.
        val level = world.level()
        // The cabinet is the job site and pantry. The shelf to the south holds the pot and the
        // knife, the stove is to the east and the cutting board to the west.
        val cabinet = BlockPos(0, 65, 0)
        level.setBlockAndUpdate(cabinet, world.CABINET.defaultBlockState())
        shelf(level, cabinet.south(), ItemStack(world.POT.asItem()), ItemStack(world.KNIFE))
        level.setBlockAndUpdate(cabinet.east(), world.STOVE.defaultBlockState())
        level.setBlockAndUpdate(cabinet.relative(Direction.WEST), world.BOARD.defaultBlockState())
        val pantry = level.getBlockEntity(cabinet) as Container
        // Slot 0 gets the cabbage, slot 1 the carrot and slot 2 the bowl.
        listOf(ItemStack(world.CABBAGE), ItemStack(Items.CARROT), ItemStack(Items.BOWL)).forEachIndexed(pantry::setItem)
        val chef = world.villager(level, "vaw_more:chef", cabinet, BlockPos(2, 65, 2))

        world.tick(level, 400)

        assertTrue(level.getBlockState(cabinet.east().above()).`is`(world.POT), "the pot stands on the stove")
        assertEquals(1, pantry.countItem(world.SOUP))
        // One cabbage makes two leaves; one goes into the soup and one is left.
        assertEquals(1, pantry.countItem(world.CABBAGE_LEAF), "two leaves cut, one cooked")
        // The soup is on its priced menu; its offers (the menu's cheapest band at its level) are made, by
        // the hook VillagerMoreMixin injects, when they are first asked for.
        assertTrue(ChefTrades.priced(level).containsKey("farmersdelight:vegetable_soup"))
        // Reading offers makes TradingVillager run updateTrades, which is where the chef's offers
        // are made.
        assertTrue(chef.offers.isNotEmpty())
    }

    @Test
    fun `job sites are gated and shared, and the hat is worn at work, pocketed after it and stripped on conversion`() {
        val level = world.level()
        // A farmer's composter beside a chopping block is reserved: the farmer lets it go.
        val block = BlockPos(6, 65, 0)
        level.setBlockAndUpdate(block, ChoppingBlock.BLOCK.defaultBlockState())
        // A lumberjack's, so that the jobless villager below does not take it.
        world.site(level, block)
        level.setBlockAndUpdate(block.south(), Blocks.COMPOSTER.defaultBlockState())
        // The farmer's job site is the composter south of the chopping block, and it stands one
        // block east of that block.
        val farmer = world.villager(level, "minecraft:farmer", block.south(), block.east())
        // Two hives with shelves: the beekeeper's, with its hat on the shelf, and a free one.
        val own = BlockPos(0, 65, 0)
        val free = BlockPos(-6, 65, 0)
        for (hive in listOf(own, free)) level.setBlockAndUpdate(hive, Blocks.BEEHIVE.defaultBlockState())
        shelf(level, own.east(), ItemStack(BeekeeperHat.ITEM), ItemStack(Items.SHEARS))
        // An empty shelf beside the free hive, so it too is a complete site.
        shelf(level, free.east())
        val keeper = world.villager(level, "vaw_more:beekeeper", own, own.south())
        val jobless = EntityType.VILLAGER.create(level, EntitySpawnReason.TRIGGERED)!!
        jobless.setPos(-3.5, 65.0, 3.5)
        // Its look for a shared site (every 40 ticks) falls on the last tick below, so it is seen with
        // the site in view, before it walks over and takes it.
        jobless.tickCount = 40 - jobless.id % 40
        level.addFreshEntity(jobless)

        world.tick(level, 40)

        // The farmer no longer holds the composter beside the chopping block as its job site.
        assertFalse(farmer.brain.hasMemoryValue(MemoryModuleType.JOB_SITE))
        // The jobless villager has seen the free hive as a site, not the keeper's.
        assertEquals(free, jobless.brain.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).get().pos())
        // MoreWorld levels start at day time 3000, so the keeper is at work and wears the hat
        // taken from its shelf.
        assertTrue(keeper.getItemBySlot(EquipmentSlot.HEAD).`is`(BeekeeperHat.ITEM))

        // At this time the keeper is no longer working; the hat comes off into its inventory.
        level.dayTime = 13000
        world.tick(level, 20)
        assertTrue(keeper.getItemBySlot(EquipmentSlot.HEAD).isEmpty)
        assertEquals(1, keeper.inventory.countItem(BeekeeperHat.ITEM))

        val zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED)!!
        zombie.setItemSlot(EquipmentSlot.HEAD, ItemStack(BeekeeperHat.ITEM))
        // The conversion event fires directly, with the hat already on the zombie's head.
        ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(keeper, zombie, null)
        assertTrue(zombie.getItemBySlot(EquipmentSlot.HEAD).isEmpty)
    }

    @Test
    fun `the game's job search passes over a composter touching a chopping block and claims a free one`() {
        val level = world.level()
        // A lumberjack's chopping block, and the composter it reserves beside the jobless villager.
        val block = BlockPos(0, 65, 0)
        level.setBlockAndUpdate(block, ChoppingBlock.BLOCK.defaultBlockState())
        world.site(level, block)
        level.setBlockAndUpdate(block.south(), Blocks.COMPOSTER.defaultBlockState())
        // Six blocks south of the chopping block, with nothing next to it.
        val free = BlockPos(0, 65, 6)
        level.setBlockAndUpdate(free, Blocks.COMPOSTER.defaultBlockState())
        val jobless = EntityType.VILLAGER.create(level, EntitySpawnReason.TRIGGERED)!!
        // Beside the reserved composter and nearer to it than to the free one.
        jobless.setPos(1.5, 65.0, 1.5)
        level.addFreshEntity(jobless)

        world.tick(level, 1)

        // orElse(null) makes a missing memory fail as a value mismatch instead of throwing.
        assertEquals(free, jobless.brain.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).map { it.pos() }.orElse(null))
    }

    /**
     * Slot i gets items[i]. With no items the shelf stays empty. The cast throws if the placed
     * block has no shelf entity.
     */
    private fun shelf(level: ServerLevel, at: BlockPos, vararg items: ItemStack): ShelfBlockEntity {
        level.setBlockAndUpdate(at, Blocks.OAK_SHELF.defaultBlockState())
        return (level.getBlockEntity(at) as ShelfBlockEntity).also { shelf -> items.forEachIndexed(shelf::setItem) }
    }
}
