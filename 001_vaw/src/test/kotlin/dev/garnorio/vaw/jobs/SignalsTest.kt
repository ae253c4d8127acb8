/*
 * Runs a test world for a set number of ticks and checks which item the error icon above a
 * villager shows, in what order problems are reported, and when the matching advancements are
 * granted. Both tests share one world and one station position. Each test places blocks and
 * villagers, ticks, and asserts. A block placed partway through changes what the icon shows on the
 * ticks that follow.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.VillagerHooks
import dev.garnorio.vaw.signal.ErrorIcon
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignalsTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    /**
     * Gives the item of the icon entity shown for the villager, or null when no icon is shown.
     * Comparing items rather than stacks keeps the checks independent of count.
     */
    private fun icon(villager: Villager) = ErrorIcon.shownIcon(villager)?.itemStack?.item

    @Test
    fun `a fisherman shows first that it has no water, then its missing rod, until it can work`() {
        // An 11 by 9 stone floor one block below the station, wide enough to reach x = 4, where
        // water later replaces a floor block.
        for (x in -4..6) for (z in -4..4) world.place(BlockPos(x, 63, z), "stone")
        world.place(site, "barrel")
        world.place(site.offset(0, 0, -1), "oak_shelf")
        val fisherman = world.villager(site.offset(0, 0, 2), "fisherman", site)
        world.tick(25)
        // With no water anywhere and an empty shelf, the cod icon is shown rather than the rod, so
        // missing water is reported before a missing item.
        assertEquals(Items.COD, icon(fisherman))
        // The icon entity passes the error-icon check and the villager itself does not.
        assertTrue(VillagerHooks.isErrorIcon(ErrorIcon.shownIcon(fisherman)!!))
        assertFalse(VillagerHooks.isErrorIcon(fisherman))
        assertTrue(world.hasAdvancement("start/read_the_signs"))
        world.place(BlockPos(4, 63, 0), Blocks.WATER)
        world.tick(200)
        assertEquals(Items.FISHING_ROD, icon(fisherman))
        // A rod on the shelf clears the last problem, so after 25 more ticks no icon remains and
        // the solved advancement is granted.
        world.fill(site.offset(0, 0, -1), ItemStack(Items.FISHING_ROD))
        world.tick(25)
        assertNull(icon(fisherman))
        assertTrue(world.hasAdvancement("start/problem_solved"))
    }

    @Test
    fun `the icon goes when the shift ends, and a stray icon is discarded when it loads`() {
        world.place(site, "composter")
        world.place(site.east(), "oak_shelf")
        val farmer = world.villager(site.offset(0, 0, 2), "farmer", site)
        world.tick(25)
        assertEquals(StandInWorld.item("iron_hoe"), icon(farmer))
        // Setting the day time to 9000 ends the farmer's shift, and within 25 ticks its hoe icon
        // is gone.
        world.level.dayTime = 9000
        world.tick(25)
        assertNull(icon(farmer))
        // An item display carrying the icon tag that no villager shows is removed as soon as it is
        // added to the level.
        val stray = EntityType.ITEM_DISPLAY.create(world.level, null)!!.also { it.addTag(ErrorIcon.TAG) }
        world.level.addFreshEntity(stray)
        assertTrue(stray.isRemoved)
    }
}
