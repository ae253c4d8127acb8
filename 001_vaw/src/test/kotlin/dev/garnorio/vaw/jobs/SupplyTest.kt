/*
 * Checks how goods move between stations: shelf emeralds buying from a wandering trader,
 * deliveries through the public delivery API, a villager with full pockets signalling and then
 * unloading, carried items going to stations that accept them, and where leftovers end up
 * depending on the shift. Each test builds its stations with the site helper, which puts the shelf
 * east of the station and the villager south of it. It then ticks the shared world and reads
 * containers by block position.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.BrewingStands
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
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
        // Three emeralds sit on a cartographer's shelf and a trader is nearby. After 200 ticks the
        // only non-empty shelf slot holds 3 sugar cane, so all three emeralds were spent.
        val maker = world.site(here, "cartography_table", "cartographer", ItemStack(Items.EMERALD, 3))
        world.spawn(EntityType.WANDERING_TRADER.create(world.level, null)!!, BlockPos(5, 64, 5))
        world.tick(200)
        assertEquals(listOf("3 minecraft:sugar_cane"), (0..2).map { maker.shelf.getItem(it) }.filterNot { it.isEmpty }.map { it.toString() })
        assertTrue(world.hasAdvancement("logistics/trade_route"))
        // With nothing lacking, the emeralds stay on the shelf.
        maker.shelf.setItem(1, ItemStack(Items.EMERALD, 2))
        world.tick(200)
        assertEquals(2, maker.shelf.getItem(1).count)
    }

    @Test
    fun `a delivery to a full shelf stashes its emeralds in the station's chest to make room`() {
        // The shelf holds iron ingots, 5 emeralds and a lapis, so it has no free slot when the
        // sticks arrive.
        val smith = world.site(here, "smithing_table", "toolsmith", stack("iron_ingot", 16), ItemStack(Items.EMERALD, 5), ItemStack(Items.LAPIS_LAZULI))
        world.place(here.offset(-1, 0, 0), "chest")
        world.tick(5)
        // Exactly one stick order is expected for a request made from six blocks east of the
        // station.
        val order = VawApi.delivery!!.ordersFor(world.level, Items.STICK, there, 16).single()
        val sticks = ItemStack(Items.STICK, 40)
        // deliver returns the count it took, 40 here, and empties the stack passed in. The sticks
        // land in slot 1 in place of the emeralds, which move to the first slot of the chest west
        // of the station.
        assertEquals(40, order.deliver(sticks))
        assertTrue(sticks.isEmpty)
        assertEquals("40 minecraft:stick", smith.shelf.getItem(1).toString())
        assertEquals("5 minecraft:emerald", (world.level.getBlockEntity(here.offset(-1, 0, 0)) as Container).getItem(0).toString())
    }

    @Test
    fun `with full pockets and no storage the villager signals it, and puts its leftovers in storage once there is some`() {
        val maker = world.site(here, "cartography_table", "cartographer", stack("sugar_cane"))
        // All eight villager inventory slots get 4 rotten flesh each, 32 in total, so the pockets
        // are full.
        repeat(8) { maker.villager.inventory.setItem(it, stack("rotten_flesh", 4)) }
        world.tick(200)
        // With no storage to unload into, the icon shows a copper chest.
        assertEquals(item("copper_chest"), ErrorIcon.shownIcon(maker.villager)?.itemStack?.item)
        // A chest six blocks south becomes storage. Within 300 ticks it holds all 32 flesh, the
        // advancement is granted and the icon is gone.
        world.place(BlockPos(0, 64, 6), "chest")
        world.tick(300)
        assertEquals(32, (world.level.getBlockEntity(BlockPos(0, 64, 6)) as Container).countItem(item("rotten_flesh")))
        assertTrue(world.hasAdvancement("start/out_of_the_way"))
        assertNull(ErrorIcon.shownIcon(maker.villager))
    }

    @Test
    fun `carried bamboo and water go to the stations that take them`() {
        // An armorer and a cleric each get a station. Only the cartographer six blocks east
        // carries anything.
        world.site(here, "blast_furnace", "armorer", stack("raw_iron"))
        world.site(BlockPos(0, 64, 6), "brewing_stand", "cleric", stack("rotten_flesh"))
        val maker = world.site(there, "cartography_table", "cartographer", stack("sugar_cane"))
        maker.villager.inventory.addItem(stack("bamboo", 16))
        maker.villager.inventory.addItem(PotionContents.createItemStack(Items.POTION, Potions.WATER).copyWithCount(2))
        world.tick(300)
        // The bamboo ends in slot 1 of the blast furnace, its fuel slot, and two of the brewing
        // stand's three bottle slots hold water.
        assertEquals("16 minecraft:bamboo", (world.level.getBlockEntity(here) as Container).getItem(1).toString())
        val stand = world.level.getBlockEntity(BlockPos(0, 64, 6)) as Container
        assertEquals(2, (0..2).count { BrewingStands.isWater(stand.getItem(it)) })
        // The pockets are empty once both deliveries are made.
        assertTrue(maker.villager.inventory.isEmpty)
    }

    @Test
    fun `leftovers go to the station's chest at once, to storage at the end of the shift, and never to an armory`() {
        val maker = world.site(here, "cartography_table", "cartographer", stack("sugar_cane"))
        world.place(here.offset(-1, 0, 0), "chest")
        val smith = world.site(there, "grindstone", "weaponsmith", ItemStack(Items.STICK))
        // The chest beside the weaponsmith's grindstone is bound as its armory, which the test
        // expects never to receive leftovers.
        world.place(there.offset(-1, 0, 0), "chest")
        // A free-standing chest with no station beside it serves as storage.
        world.place(BlockPos(3, 64, 6), "chest")
        maker.villager.inventory.addItem(stack("rotten_flesh", 4))
        smith.villager.inventory.addItem(stack("rotten_flesh", 5))
        // Counts the rotten flesh in the container at a position. The cast assumes a container
        // block entity is there.
        fun held(pos: BlockPos) = (world.level.getBlockEntity(pos) as Container).countItem(item("rotten_flesh"))
        world.tick(100)
        // During the shift the cartographer's 4 flesh go straight into its station chest.
        assertEquals(4, held(here.offset(-1, 0, 0)))
        assertEquals(5, smith.villager.inventory.countItem(item("rotten_flesh"))) // no room at the station: kept while working
        // Day time 9000 ends the shift. The weaponsmith's 5 flesh then go to the free-standing
        // storage chest and none to its armory.
        world.level.dayTime = 9000
        world.tick(300)
        assertEquals(listOf(0, 5), listOf(held(there.offset(-1, 0, 0)), held(BlockPos(3, 64, 6))))
    }
}
