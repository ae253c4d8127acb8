/*
 * Tests the shepherd at a loom. `loom` lays a stone floor, places the loom and a shelf north of
 * it, and fills the shelf with given stacks. The first test has the shepherd take shears from the
 * shelf and shear one sheep, then checks the wool, the shears' wear and an advancement. The second
 * test gives the shepherd eight wool and expects the string delivered to a fisherman's shelf four
 * blocks east.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.Shearable
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShepherdTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    /**
     * The stacks fill the shelf north of the loom.
     */
    private fun loom(vararg onShelf: ItemStack) {
        for (x in -6..6) for (z in -6..6) world.place(BlockPos(x, 63, z), "stone")
        world.place(site, "loom")
        world.place(site.offset(0, 0, -1), "oak_shelf")
        world.fill(site.offset(0, 0, -1), *onShelf)
    }

    @Test
    fun `a shepherd takes the shears from its shelf and shears the sheep it claims`() {
        loom(ItemStack(Items.SHEARS))
        // Cast to `Shearable` to ask whether the sheep still has wool.
        val sheep = world.animal("sheep", BlockPos(3, 64, 3)) as Shearable
        val shepherd = world.villager(site.offset(0, 0, 2), "shepherd", site)
        world.tick(200)
        assertFalse(sheep.readyForShearing())
        assertEquals(1, shepherd.inventory.countItem(item("white_wool")))
        // One shearing wears the shears by one point.
        assertEquals(1, Tools.working(shepherd).damageValue)
        assertTrue(world.hasAdvancement("farming/shear_pleasure"))
    }

    @Test
    fun `a shepherd unwinds wool into string for a fisherman's shelf`() {
        loom(ItemStack(Items.SHEARS))
        val barrel = BlockPos(4, 64, 0)
        world.place(barrel, "barrel")
        world.place(barrel.offset(0, 0, -1), "oak_shelf")
        world.fill(barrel.offset(0, 0, -1), stack("stick", 3))
        // A fisherman who has his rod, so the string stays on his shelf.
        Tools.setWorking(world.villager(barrel.offset(0, 0, 2), "fisherman", barrel), ItemStack(Items.FISHING_ROD))
        // The shepherd is spawned after the fisherman's rod is set.
        val shepherd = world.villager(site.offset(0, 0, 2), "shepherd", site)
        shepherd.inventory.addItem(stack("white_wool", 8))
        // Both settings are set before ticking; with them all eight wool are turned into string
        // within the 300 ticks.
        CoreConfig.setForTesting(CoreConfig.WORK_DURATION_TICKS, 20)
        CoreConfig.setForTesting(CoreConfig.PRODUCTIVITY, 1.0)
        world.tick(300)
        // Eight wool at four string each makes 32.
        assertEquals(32, (world.level.getBlockEntity(barrel.offset(0, 0, -1)) as Container).countItem(Items.STRING))
        // No wool is left with the shepherd.
        assertEquals(0, shepherd.inventory.countItem(item("white_wool")))
    }
}
