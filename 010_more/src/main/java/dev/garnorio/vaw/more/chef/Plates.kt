/*
 * Plates decides whether the chef should craft plates or small plates next, and returns the
 * crafting task for it. balance pools the villager's inventory with the cabinet, counts bowls and
 * each plate kind, asks PlateBalance which conversion comes next, and hands that plate item to
 * ChefJob.craft.
 */
package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.more.logic.chef.PlateBalance
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Keeps bowls, plates and small plates in balance. Both kinds of plate are found through
 * item tags; the first item in each tag is the one that gets crafted.
 */
object Plates {

    private val PLATES: TagKey<Item> =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_after_work", "plates"))
    private val SMALL_PLATES: TagKey<Item> =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_after_work", "small_plates"))

    /**
     * Any item in either tag matches, not only the one that gets crafted.
     */
    fun isPlate(stack: ItemStack): Boolean =
        stack.`is`(PLATES) || stack.`is`(SMALL_PLATES)

    fun balance(ctx: WorkContext, cabinet: Container): Task? {
        // If either tag holds no items, no counting happens and there is no task.
        val plate = first(PLATES) ?: return null
        val small = first(SMALL_PLATES) ?: return null

        // Villager slots come first, then cabinet slots in index order.
        val held = ctx.villager.inventory.items + (0 until cabinet.containerSize).map { cabinet.getItem(it) }
        // Only each tag's first item is counted, so other plates in the same tag add nothing. A
        // null result means no conversion is needed.
        val next = PlateBalance.next(
            countOf(held, Items.BOWL),
            countOf(held.filter { it.`is`(plate) }),
            countOf(held.filter { it.`is`(small) }),
        ) ?: return null

        return when (next) {
            PlateBalance.Convert.PLATE -> ChefJob.craft(ctx, cabinet, plate)
            PlateBalance.Convert.SMALL_PLATES -> ChefJob.craft(ctx, cabinet, small)
        }
    }

    /**
     * Returns null when the tag is empty.
     */
    private fun first(tag: TagKey<Item>): Item? = BuiltInRegistries.ITEM.getTagOrEmpty(tag).firstOrNull()?.value()

    private fun countOf(stacks: List<ItemStack>, item: Item): Int = stacks.filter { it.`is`(item) }.sumOf { it.count }

    private fun countOf(stacks: List<ItemStack>): Int = stacks.sumOf { it.count }
}
