/*
 * Answers item questions from the game's live registries: tag membership by parsing the tag name
 * as an identifier, and the item's default maximum stack size.
 */
package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.item.ItemCatalog
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey

/** The item catalog, backed by the live registries. */
object McItemCatalog : ItemCatalog {
    override fun isInTag(item: String, tag: String): Boolean {
        // A tag name that does not parse as an identifier counts as not containing the item.
        val id = Identifier.tryParse(tag) ?: return false
        val key = TagKey.create(Registries.ITEM, id)
        return BuiltInRegistries.ITEM.wrapAsHolder(itemOf(item)).`is`(key)
    }

    override fun maxStackSize(item: String) = itemOf(item).defaultMaxStackSize
}
