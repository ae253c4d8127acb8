/*
 * Tests the chef's smaller jobs in a small world: milking and bottling, loading a pot when
 * ingredient slots overlap, turning bowls into plates, storing meals for dinner tables, and
 * wearing the hat as armour. Each test builds its kitchen with kitchen(). That helper adds the
 * test's recipes to the level's recipe book, places the cabinet at a fixed spot with a shelf south
 * of it, and fills both slot by slot. It then adds a chef whose job site is the cabinet. The test
 * ticks the server and checks pantry counts, the chef's inventory or equipment, or what the shared
 * VawApi registries answer.
 */
package dev.garnorio.vaw.more

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.more.chef.ChefHat
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemStackTemplate
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.Ingredient
import net.minecraft.world.item.crafting.Recipe
import net.minecraft.world.item.crafting.ShapelessRecipe
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.ShelfBlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe

/** The chef's milking, pot loading, plates, dinner tables and the hat drawn as armour, on a small world. */
class MoreKitchenTest {
    private val world = MoreWorld
    /**
     * Every kitchen puts its cabinet here; the positions in the tests are relative to it.
     */
    private val cabinet = BlockPos(0, 65, 0)

    /** A level with the chef's cabinet holding [stock], a shelf with [shelved] and the chef beside it. */
    private fun kitchen(recipes: List<Recipe<*>>, stock: List<ItemStack>, vararg shelved: ItemStack): Triple<ServerLevel, Container, Villager> {
        // The level's recipe book holds the game's recipes plus these, so a test's own recipe is
        // only in its own level.
        val level = world.level(*recipes.toTypedArray())
        level.setBlockAndUpdate(cabinet, world.CABINET.defaultBlockState())
        level.setBlockAndUpdate(cabinet.south(), Blocks.OAK_SHELF.defaultBlockState())
        val shelf = level.getBlockEntity(cabinet.south()) as ShelfBlockEntity
        shelved.forEachIndexed(shelf::setItem)
        val pantry = level.getBlockEntity(cabinet) as Container
        stock.forEachIndexed(pantry::setItem)
        // The chef stands diagonal to the cabinet, one block off on both x and z.
        return Triple(level, pantry, world.villager(level, "vaw_more:chef", cabinet, BlockPos(1, 65, 1)))
    }

    @Test
    fun `the chef takes the bucket, milks a cow in range and bottles the milk in the cabinet`() {
        // Milk is bottled for the meals that need it.
        val soup = CookingPotRecipe(listOf(Ingredient.of(world.MILK_BOTTLE), Ingredient.of(Items.CARROT)),
            ItemStackTemplate(Items.BOWL, 1), ItemStackTemplate(world.SOUP, 1), 40)
        // Four empty glass bottles in the cabinet and the bucket on the shelf.
        val (level, pantry, chef) = kitchen(listOf(soup), listOf(ItemStack(Items.GLASS_BOTTLE, 4)), ItemStack(Items.BUCKET))
        val cow = EntityType.COW.create(level, EntitySpawnReason.TRIGGERED)!!
        // The cow stands a few blocks from the kitchen.
        cow.setPos(5.5, 65.0, 5.5)
        level.addFreshEntity(cow)

        world.tick(level, 200)

        // All four bottles are filled and none is left empty.
        assertEquals(4, pantry.countItem(world.MILK_BOTTLE))
        assertEquals(0, pantry.countItem(Items.GLASS_BOTTLE))
        assertEquals(1, chef.inventory.countItem(Items.BUCKET), "the bucket comes back after bottling")
    }

    @Test
    fun `the chef loads a pot whose first slot also takes what the second needs`() {
        // The first slot takes a carrot or a potato, the second only a carrot. With one of each in
        // stock, the meal can be made only if the first slot takes the potato.
        val soup = CookingPotRecipe(listOf(Ingredient.of(Items.CARROT, Items.POTATO), Ingredient.of(Items.CARROT)),
            ItemStackTemplate(Items.BOWL, 1), ItemStackTemplate(world.SOUP, 1), 40)
        val stock = listOf(ItemStack(Items.CARROT), ItemStack(Items.POTATO), ItemStack(Items.BOWL))
        val (level, pantry) = kitchen(listOf(soup), stock, ItemStack(world.POT.asItem()))
        // The stove goes east of the cabinet; the pot comes from the shelf.
        level.setBlockAndUpdate(cabinet.east(), world.STOVE.defaultBlockState())

        world.tick(level, 400)

        assertEquals(1, pantry.countItem(world.SOUP))
    }

    @Test
    fun `the chef balances spare bowls into small plates`() {
        // Two bowls make four small plates; one bowl makes one plate.
        val small = ShapelessRecipe(ItemStack(world.SMALL_PLATE, 4), List(2) { Ingredient.of(Items.BOWL) })
        val plate = ShapelessRecipe(ItemStack(world.PLATE), listOf(Ingredient.of(Items.BOWL)))
        val (level, pantry) = kitchen(listOf(small, plate), listOf(ItemStack(Items.BOWL, 4), ItemStack(world.PLATE, 2)))

        world.tick(level, 200)

        // Four bowls and two plates in stock; one small-plate craft uses two bowls, leaving two
        // bowls, two plates and four small plates.
        assertEquals(2, pantry.countItem(Items.BOWL))
        assertEquals(2, pantry.countItem(world.PLATE))
        assertEquals(4, pantry.countItem(world.SMALL_PLATE))
    }

    @Test
    fun `with dinner tables the chef stores meals in the cabinet and answers as table setter`() {
        // No recipes and an empty pantry: the meal to store is the feast in the chef's inventory.
        val (level, pantry, chef) = kitchen(emptyList(), emptyList())
        // A display cabinet beside the kitchen, which would show the meal without dinner tables.
        level.setBlockAndUpdate(cabinet.east(), world.CABINET.defaultBlockState())
        // Answers only for this level, so levels built by other tests get no dinner tables.
        VawApi.registerDinnerTables { at, _ -> if (at === level) listOf(BlockPos(4, 65, 0)) else emptyList() }
        chef.inventory.addItem(ItemStack(world.FEAST.asItem()))

        world.tick(level, 40)

        // Nothing stands on the display cabinet, and the feast is in the pantry instead.
        assertTrue(level.getBlockState(cabinet.east().above()).isAir)
        assertEquals(1, pantry.countItem(world.FEAST.asItem()))
        assertEquals(cabinet, VawApi.tableSetters!!.mealsOf(chef))
        assertTrue(VawApi.mealPortions!!.portion(world.FEAST.defaultBlockState())!!.`is`(world.SOUP))
    }

    @Test
    fun `a villager type that draws headwear as armour wears the chef's hat with its asset`() {
        val (level, _, chef) = kitchen(emptyList(), listOf(ItemStack(ChefHat.ITEM)))
        // The set is shared through VawApi; finally removes the type again even if ticking throws,
        // so other tests see it unchanged.
        VawApi.headwearAsArmourTypes += EntityType.VILLAGER
        try {
            world.tick(level, 60)
        } finally {
            VawApi.headwearAsArmourTypes -= EntityType.VILLAGER
        }

        val head = chef.getItemBySlot(EquipmentSlot.HEAD)
        assertTrue(head.`is`(ChefHat.ITEM))
        // The equippable component carries the chef hat's asset, the one drawn as armour.
        assertEquals(ChefHat.ASSET, head.get(DataComponents.EQUIPPABLE)!!.assetId().get())
    }
}
