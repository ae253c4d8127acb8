package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.signal.ErrorIcon
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SupplyTest {
    private val world = StandInWorld()
    private val here = BlockPos(0, 64, 0)
    private val there = BlockPos(6, 64, 0)

    @Test
    fun `the shelf's emeralds buy what the profession lacks from a wandering trader, and the goods are shelved`() {
        val maker = world.site(here, "cartography_table", "cartographer", ItemStack(Items.EMERALD, 3))
        world.spawn(EntityType.WANDERING_TRADER.create(world.level, null)!!, BlockPos(5, 64, 5))
        world.tick(200)
        assertEquals(listOf("3 minecraft:sugar_cane"), (0..2).map { maker.shelf.getItem(it) }.filterNot { it.isEmpty }.map { it.toString() })
        assertTrue(world.hasAdvancement("logistics/trade_route"))
    }

    @Test
    fun `a delivery to a full shelf stashes its emeralds in the station's chest to make room`() {
        val smith = world.site(here, "smithing_table", "toolsmith", stack("iron_ingot", 16), ItemStack(Items.EMERALD, 5), ItemStack(Items.LAPIS_LAZULI))
        world.place(here.offset(-1, 0, 0), "chest")
        world.tick(5)
        val order = VawApi.delivery!!.ordersFor(world.level, Items.STICK, there, 16).single()
        val sticks = ItemStack(Items.STICK, 40)
        assertEquals(40, order.deliver(sticks))
        assertTrue(sticks.isEmpty)
        assertEquals("40 minecraft:stick", smith.shelf.getItem(1).toString())
        assertEquals("5 minecraft:emerald", (world.level.getBlockEntity(here.offset(-1, 0, 0)) as Container).getItem(0).toString())
    }

    @Test
    fun `with full pockets and no storage the villager signals it, and puts its leftovers in storage once there is some`() {
        val maker = world.site(here, "cartography_table", "cartographer", stack("sugar_cane"))
        repeat(8) { maker.villager.inventory.setItem(it, stack("rotten_flesh", 4)) }
        world.tick(200)
        assertEquals(item("copper_chest"), ErrorIcon.shownIcon(maker.villager)?.itemStack?.item)
        world.place(BlockPos(0, 64, 6), "chest")
        world.tick(300)
        assertEquals(32, (world.level.getBlockEntity(BlockPos(0, 64, 6)) as Container).countItem(item("rotten_flesh")))
        assertTrue(world.hasAdvancement("start/out_of_the_way"))
        assertNull(ErrorIcon.shownIcon(maker.villager))
    }

    @Test
    fun `carried bamboo goes to the fuel slot of another station that burns it`() {
        world.fuels(item("bamboo") to 50)
        world.site(here, "blast_furnace", "armorer", stack("raw_iron"))
        val maker = world.site(there, "cartography_table", "cartographer", stack("sugar_cane"))
        maker.villager.inventory.addItem(stack("bamboo", 16))
        world.tick(200)
        assertEquals("16 minecraft:bamboo", (world.level.getBlockEntity(here) as Container).getItem(1).toString())
        assertEquals(0, maker.villager.inventory.countItem(item("bamboo")))
    }
}
