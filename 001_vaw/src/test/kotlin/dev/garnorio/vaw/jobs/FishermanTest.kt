/*
 * Tests the fisherman in a fresh test world. `pond` lays a stone floor holding one water block at
 * (4, 63, 0), a barrel station at the origin and a shelf north of it. The first test has the
 * fisherman craft a rod from shelf materials and fish into the barrel. The second test adds a
 * cleric's brewing stand three blocks west and checks that the fisherman fills its bottle slots
 * with water from shelf bottles.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.BrewingStands
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FishermanTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    /** A barrel station with its shelf on stone, and a pool of water three blocks away. */
    private fun pond() {
        // The floor runs to x 6 so that it reaches past the water at x 4.
        for (x in -4..6) for (z in -4..4) world.place(BlockPos(x, 63, z), "stone")
        world.place(BlockPos(4, 63, 0), Blocks.WATER)
        world.place(site, "barrel")
        world.place(site.offset(0, 0, -1), "oak_shelf")
    }

    @Test
    fun `a fisherman crafts a rod from its shelf, fishes the pond and puts the catch in its barrel`() {
        pond()
        // Three sticks and two string make one fishing rod.
        world.fill(site.offset(0, 0, -1), stack("stick", 3), stack("string", 2))
        // Set to 0.0 before ticking, so the assertion can expect cod among the catch.
        CoreConfig.setForTesting(CoreConfig.FISHING_JUNK_CHANCE, 0.0)
        val fisherman = world.villager(site.offset(0, 0, 2), "fisherman", site)
        world.tick(900)
        assertTrue((world.level.getBlockEntity(site) as Container).countItem(Items.COD) > 0)
        assertEquals(Items.FISHING_ROD, Tools.working(fisherman).item)
        // A damage value above 0 shows the rod was used to fish, not only crafted.
        assertTrue(Tools.working(fisherman).damageValue > 0)
        assertTrue(world.hasAdvancement("farming/gone_fishing"))
    }

    @Test
    fun `a fisherman fills glass bottles from its shelf with water for a cleric's brewing stand`() {
        pond()
        // A rod is already on the shelf, so no crafting is needed, and the three bottles match the
        // three bottle slots checked below.
        world.fill(site.offset(0, 0, -1), ItemStack(Items.FISHING_ROD), ItemStack(Items.GLASS_BOTTLE, 3))
        val stand = BlockPos(-3, 64, 0)
        world.place(stand, "brewing_stand")
        world.place(stand.offset(0, 0, -1), "oak_shelf")
        world.villager(stand.offset(0, 0, 2), "cleric", stand)
        world.villager(site.offset(0, 0, 2), "fisherman", site)
        world.tick(200)
        val bottles = BrewingStands.bottles(world.level.getBlockEntity(stand) as BrewingStandBlockEntity)
        // All three bottle slots of the stand must hold water.
        assertEquals(3, bottles.count(BrewingStands::isWater))
    }
}
