/*
 * Tests maker stations that fill each other's orders. `world.site` places a station block, its
 * shelf and a bound villager, and returns a handle with `villager` and `shelf`. The tests tick the
 * world and then check shelf slots, inventories, brewing-stand slots, the shown error icon and
 * advancements. `here` and `there` are six blocks apart, so each delivery crosses between two
 * stations.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.BrewingStands
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.item.enchantment.ItemEnchantments
import net.minecraft.world.item.trading.ItemCost
import net.minecraft.world.item.trading.MerchantOffer
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MakersTest {
    private val world = StandInWorld()
    private val here = BlockPos(0, 64, 0)
    private val there = BlockPos(6, 64, 0)

    /**
     * Looks up the vanilla enchantment by id in the level's registry, and throws if it is absent.
     */
    private fun enchantment(name: String) =
        world.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Identifier.withDefaultNamespace(name)).orElseThrow()

    @Test
    fun `the cartographer crafts paper for the librarian's order and brings it at the end of the shift`() {
        // Six sugar cane craft into six paper, three at a time.
        val maker = world.site(here, "cartography_table", "cartographer", stack("sugar_cane", 6))
        val customer = world.site(there, "lectern", "librarian")
        world.tick(300)
        assertEquals(6, maker.villager.inventory.countItem(Items.PAPER))
        assertEquals(0, customer.shelf.getItem(0).count) // 6 is less than the order's minimum load
        world.level.dayTime = 9000 // the shift ends
        world.tick(200)
        // Compares by string form, that is count and item id.
        assertEquals(ItemStack(Items.PAPER, 6).toString(), customer.shelf.getItem(0).toString())
        assertTrue(world.hasAdvancement("enchanting/paper_trail"))
    }

    @Test
    fun `the cleric exchanges rotten flesh for lapis on the librarian's order`() {
        val cleric = world.site(here, "brewing_stand", "cleric", stack("rotten_flesh", 16))
        val customer = world.site(there, "lectern", "librarian", ItemStack(Items.PAPER, 3))
        world.tick(200)
        // The librarian's shelf asks for one lapis; one lapis costs 8 flesh at the default rate.
        assertEquals(8, cleric.shelf.getItem(0).count)
        // Slot 0 of the librarian's shelf holds its paper, and the lapis arrives in slot 1.
        assertEquals(ItemStack(Items.LAPIS_LAZULI).toString(), customer.shelf.getItem(1).toString())
        assertTrue(world.hasAdvancement("enchanting/rotten_luck"))
    }

    @Test
    fun `the cleric fills the stand from its shelf, asks for blaze powder to fuel it, then adds wart`() {
        val water = PotionContents.createItemStack(Items.POTION, Potions.WATER)
        // Shelf slots in order: three water potions, two nether wart, one rotten flesh.
        val cleric = world.site(here, "brewing_stand", "cleric", water.copyWithCount(3), ItemStack(Items.NETHER_WART, 2), stack("rotten_flesh"))
        // Called with no stacks, `fill` only returns the station's container, which is read later.
        val stand = world.fill(here)
        world.tick(100)
        // Slots 0 to 2 are the stand's bottle slots and slot 3 its ingredient slot, which stays
        // empty while there is no fuel.
        assertTrue((0..2).all { BrewingStands.isWater(stand.getItem(it)) })
        assertTrue(stand.getItem(3).isEmpty)
        // The shown icon names the missing fuel.
        assertEquals(item("blaze_powder"), ErrorIcon.shownIcon(cleric.villager)?.itemStack?.item)
        cleric.shelf.setItem(0, stack("blaze_powder"))
        world.tick(100)
        // The stand burns the blaze powder as its fuel.
        assertTrue(BrewingStands.fuelled(stand as BrewingStandBlockEntity))
        assertEquals(Items.NETHER_WART, stand.getItem(3).item)
        // Two wart less the one moved into the stand leaves one.
        assertEquals(1, cleric.shelf.getItem(1).count)
        assertTrue(world.hasAdvancement("healing/brewing_up"))
    }

    @Test
    fun `the librarian makes an enchanted book of its trades and brings it to a shelf whose maker can use it`() {
        val book = ItemStack(Items.ENCHANTED_BOOK)
        book.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments(mapOf(enchantment("efficiency") to 1)))
        val librarian = world.site(here, "lectern", "librarian", ItemStack(Items.PAPER, 3), ItemStack(Items.LAPIS_LAZULI))
        // The game's trade draws its book's enchantment at random; this librarian sells one a toolsmith can use.
        librarian.villager.offers.clear()
        // The only offer: the book for five emeralds, twelve uses, 1 experience and a 0.05 price
        // multiplier.
        librarian.villager.offers.add(MerchantOffer(ItemCost(Items.EMERALD, 5), book, 12, 1, 0.05f))
        world.tick(200)
        assertEquals(3, librarian.shelf.getItem(0).count) // no book is made that nobody takes
        val smith = world.site(there, "smithing_table", "toolsmith", stack("iron_ingot"), ItemStack(Items.STICK))
        world.tick(300)
        // The same book, with the same components, reaches slot 2 of the toolsmith's shelf.
        assertTrue(ItemStack.isSameItemSameComponents(book, smith.shelf.getItem(2)))
        // Both the paper and the lapis were used to make the book.
        assertTrue(librarian.shelf.getItem(0).isEmpty && librarian.shelf.getItem(1).isEmpty)
        assertTrue(world.hasAdvancement("enchanting/well_read"))
    }

    @Test
    fun `the toolsmith makes the hoe a farmer's shelf lacks, with an enchanted book on its own shelf`() {
        val book = ItemStack(Items.ENCHANTED_BOOK)
        val enchantments = ItemEnchantments(mapOf(enchantment("efficiency") to 1))
        book.set(DataComponents.STORED_ENCHANTMENTS, enchantments)
        // Shelf slots in order: three iron, three sticks, the book.
        val smith = world.site(here, "smithing_table", "toolsmith", stack("iron_ingot", 3), ItemStack(Items.STICK, 3), book)
        val farmer = world.site(there, "composter", "farmer")
        world.tick(300)
        // Delivered to the farmer's shelf, from which the farmer took it as its tool.
        val hoe = Tools.working(farmer.villager)
        assertEquals(item("iron_hoe"), hoe.item)
        // The book's enchantment is carried over onto the hoe.
        assertEquals(enchantments, hoe.get(DataComponents.ENCHANTMENTS))
        // The hoe takes two iron, so one of three is left.
        assertEquals(1, smith.shelf.getItem(0).count)
        assertTrue(smith.shelf.getItem(2).isEmpty)
        assertTrue(world.hasAdvancement("enchanting/enchanted_workshop"))
    }

    @Test
    fun `a shelf book the made tool cannot take stays on the shelf`() {
        val book = ItemStack(Items.ENCHANTED_BOOK)
        // Sharpness does not go on a hoe.
        book.set(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments(mapOf(enchantment("sharpness") to 1)))
        val smith = world.site(here, "smithing_table", "toolsmith", stack("iron_ingot", 3), ItemStack(Items.STICK, 3), book)
        val farmer = world.site(there, "composter", "farmer")
        world.tick(300)
        assertEquals(item("iron_hoe"), Tools.working(farmer.villager).item)
        assertNull(Tools.working(farmer.villager).get(DataComponents.ENCHANTMENTS))
        assertEquals(Items.ENCHANTED_BOOK, smith.shelf.getItem(2).item)
    }

    @Test
    fun `the cleric asks for a finishing ingredient for awkward potions, and finishes them with it`() {
        val cleric = world.site(here, "brewing_stand", "cleric", stack("rotten_flesh"))
        val awkward = PotionContents.createItemStack(Items.POTION, Potions.AWKWARD)
        // Two awkward potions in bottle slots 0 and 1, slots 2 and 3 empty, and blaze powder as
        // fuel in slot 4.
        val stand = world.fill(here, awkward.copy(), awkward.copy(), ItemStack.EMPTY, ItemStack.EMPTY, stack("blaze_powder"))
        world.tick(100)
        // The icon names the ingredient the awkward potions lack.
        assertEquals(Items.GLISTERING_MELON_SLICE, ErrorIcon.shownIcon(cleric.villager)?.itemStack?.item)
        cleric.shelf.setItem(1, ItemStack(Items.GLISTERING_MELON_SLICE, 2))
        world.tick(100)
        assertEquals(Items.GLISTERING_MELON_SLICE, stand.getItem(3).item)
        // One of the two slices went into the stand.
        assertEquals(1, cleric.shelf.getItem(1).count)
    }
}
