package dev.garnorio.vaw.world

import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack

/** Whether an enchanted book's enchantments can go on an item. */
object EnchantedBooks {
    /** Whether every enchantment stored in [book] can go on [made]; a book storing none fits nothing. */
    fun fits(book: ItemStack, made: ItemStack): Boolean {
        val stored = book.get(DataComponents.STORED_ENCHANTMENTS) ?: return false
        return !stored.isEmpty && stored.keySet().all { it.value().canEnchant(made) }
    }

    /** [fits] for the item with the id [output]. */
    fun fits(book: ItemStack, output: String): Boolean = fits(book, ItemStack(itemOf(output)))
}
