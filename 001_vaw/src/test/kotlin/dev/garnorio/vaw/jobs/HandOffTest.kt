/*
 * Tests deliveries between stations, using the `Cook` add-on as the receiving station.
 * `world.site` builds a station with its shelf and bound villager and returns a handle to them.
 * The farmer bakes shelf wheat into bread for the larder, and a cartographer carries a leather
 * helmet to the cook.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HandOffTest {
    private val world = StandInWorld()
    private val here = BlockPos(0, 64, 0)
    private val cook = BlockPos(6, 64, 0)

    @Test
    fun `the farmer bakes bread for the cook's pantry and carries it there`() {
        val farmer = world.site(here, "composter", "farmer", stack("iron_hoe"), ItemStack(Items.WHEAT, 9))
        // Reading `Cook.LARDER` initialises `Cook`, registering the larder and the profession
        // before the site is built.
        world.site(cook, Cook.LARDER, Cook.ID)
        world.tick(400)
        // An `ItemStack`'s string form is its count and item id; 2 is the cap from `Cook.most`.
        assertEquals("2 minecraft:bread", (world.level.getBlockEntity(cook) as Container).getItem(0).toString())
        // Nine wheat less six, three per loaf for two loaves, leaves 3.
        assertEquals(3, farmer.shelf.getItem(1).count) // baked from the shelf's wheat
    }

    @Test
    fun `a carried uniform is handed to the worker of the station that wears it`() {
        val maker = world.site(here, "cartography_table", "cartographer", stack("sugar_cane"))
        val wearer = world.site(cook, Cook.LARDER, Cook.ID).villager
        maker.villager.inventory.addItem(stack("leather_helmet"))
        world.tick(200)
        assertEquals(item("leather_helmet"), wearer.getItemBySlot(EquipmentSlot.HEAD).item)
        // The helmet left the maker's inventory entirely.
        assertEquals(0, maker.villager.inventory.countItem(item("leather_helmet")))
    }
}
