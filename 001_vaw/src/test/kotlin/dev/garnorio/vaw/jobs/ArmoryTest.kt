/*
 * Runs each military profession's work loop in StandInWorld and checks where its goods end up
 * after a set number of ticks. world.site builds a station of the given block and profession whose
 * shelf holds the given stacks. A chest one block west serves as the armory, and an armour stand
 * serves the weaponsmith. The counts after ticking show each villager making only what its armory
 * or stand lacks, and using only the inputs that requires.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.signal.ErrorIcon
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.world.Container
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArmoryTest {
    private val world = StandInWorld()
    private val here = BlockPos(0, 64, 0)

    @Test
    fun `the armorer blasts its ore and crafts the helmet its armory chest lacks`() {
        val armorer = world.site(here, "blast_furnace", "armorer", stack("raw_iron", 8))
        world.place(here.offset(-1, 0, 0), "chest")
        val furnace = world.fill(here)
        // With no coal the blast furnace cannot smelt, so the armorer shows a coal icon and all
        // eight raw iron stay on the shelf.
        world.tick(60)
        assertEquals(item("coal"), ErrorIcon.shownIcon(armorer.villager)?.itemStack?.item)
        assertEquals(8, armorer.shelf.getItem(0).count)
        furnace.setItem(1, stack("coal"))
        world.tick(300)
        // Only the ore the helmet needs goes in, and the blast furnace smelts it.
        assertEquals(3, armorer.shelf.getItem(0).count)
        world.tick(600)
        val armory = world.level.getBlockEntity(here.offset(-1, 0, 0)) as net.minecraft.world.Container
        assertEquals(item("iron_helmet"), armory.getItem(0).item)
    }

    @Test
    fun `the armorer brings the ingots on its shelf to a shelf that orders them`() {
        val armorer = world.site(here, "blast_furnace", "armorer", stack("iron_ingot", 10))
        val smith = world.site(BlockPos(6, 64, 0), "smithing_table", "toolsmith", ItemStack(Items.STICK))
        world.tick(200)
        // All ten ingots leave the armorer's shelf. They land in the toolsmith shelf's second
        // slot, because its first slot holds the stick.
        assertTrue(armorer.shelf.getItem(0).isEmpty)
        assertEquals(10, smith.shelf.getItem(1).count)
        assertTrue(world.hasAdvancement("military/iron_age"))
    }

    @Test
    fun `the weaponsmith crafts a sword for the armour stand beside its grindstone`() {
        world.site(here, "grindstone", "weaponsmith", stack("iron_ingot", 2), ItemStack(Items.STICK))
        // The stand placed west of the grindstone is the one the weaponsmith equips.
        val stand = world.spawn(EntityType.ARMOR_STAND.create(world.level, null)!!, here.offset(-1, 0, 0))
        world.tick(300)
        // Two ingots and a stick make one iron sword, which must end up in the stand's main hand.
        assertEquals(item("iron_sword"), stand.getItemBySlot(EquipmentSlot.MAINHAND).item)
        assertTrue(world.hasAdvancement("military/sharpened"))
        assertTrue(world.hasAdvancement("military/on_display"))
        assertTrue(world.hasAdvancement("military/fully_stocked"))
    }

    @Test
    fun `the fletcher fills its armory chest with arrows`() {
        val fletcher = world.site(here, "fletching_table", "fletcher", ItemStack(Items.STICK, 5), stack("flint", 5), stack("feather", 5))
        world.place(here.offset(-1, 0, 0), "chest")
        world.tick(1200)
        val armory = world.level.getBlockEntity(here.offset(-1, 0, 0)) as Container
        // One flint, one stick and one feather make four arrows. Sixteen arrows therefore take
        // four batches, leaving one of the five sticks.
        assertEquals(16, armory.getItem(0).count)
        assertEquals(1, fletcher.shelf.getItem(0).count) // 16 are stocked: no fifth batch
        assertTrue(world.hasAdvancement("military/fletched"))
    }

    @Test
    fun `the leatherworker dyes what it makes with the first dye on its shelf`() {
        val maker = world.site(here, "cauldron", "leatherworker", stack("leather", 5), stack("red_dye", 2))
        world.place(here.offset(-1, 0, 0), "chest")
        world.tick(300)
        val helmet = (world.level.getBlockEntity(here.offset(-1, 0, 0)) as Container).getItem(0)
        assertEquals(item("leather_helmet"), helmet.item)
        assertNotNull(helmet.get(DataComponents.DYED_COLOR))
        // A leather helmet takes five leather. Dyeing it uses one of the two red dyes, leaving one
        // in the shelf's second slot.
        assertEquals(1, maker.shelf.getItem(1).count)
        assertTrue(world.hasAdvancement("military/uniform"))
    }
}
