/*
 * Gives vegetarian MCA villagers a food verdict, rejecting any item in a meat or fish tag; all
 * other villagers get no verdict.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.DietProvider
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.Traits
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.ItemTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

object McaDiet : DietProvider {
    private val FLESH = listOf(
        ItemTags.MEAT,
        ItemTags.FISHES,
        tag("foods/raw_meat"),
        tag("foods/cooked_meat"),
        tag("foods/raw_fish"),
        tag("foods/cooked_fish"),
    )

    /**
     * Builds an item tag in the c namespace, so foods/raw_fish becomes c:foods/raw_fish.
     */
    private fun tag(path: String): TagKey<Item> = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path))

    override fun eats(villager: Villager, food: ItemStack): Boolean? {
        val mca = villager as? VillagerEntityMCA ?: return null
        if (!mca.traits.hasTrait(Traits.VEGETARIAN)) return null
        // True only if the stack matches none of the flesh tags; a single match yields false.
        return FLESH.none { food.`is`(it) }
    }
}
