/*
 * Declares typed tag keys for blocks, damage types, items and entity types, each built once when
 * the object is first initialised through one generic helper. The helper ties each key's element
 * type to the registry it names, so a block tag cannot be passed where an item tag is expected.
 */
package dev.garnorio.vaw.data

import net.minecraft.core.Registry
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

/** Block, damage-type, item and entity tag keys in the mod's namespace, populated by the data pack. */
object VawTags {
    /**
     * Path strings must match the tag file names exactly. A renamed path silently yields an empty
     * tag rather than an error.
     */
    val SHELVES = tag(Registries.BLOCK, "shelves")
    val CHESTS = tag(Registries.BLOCK, "chests")
    val STORAGE_TARGETS = tag(Registries.BLOCK, "storage_targets")
    val WORKSTATION_CONTAINERS = tag(Registries.BLOCK, "workstation_containers")
    val LEASH_PHASEABLE = tag(Registries.BLOCK, "leash_phaseable")
    val KEEP_CLEAR_AROUND = tag(Registries.BLOCK, "keep_clear_around")

    val PRICKS = tag(Registries.DAMAGE_TYPE, "pricks")

    val COMPOSTABLE_SURPLUS = tag(Registries.ITEM, "compostable_surplus")
    val SMELTABLE_ORE = tag(Registries.ITEM, "smeltable_ore")
    val FUEL = tag(Registries.ITEM, "fuel")
    val VILLAGER_RESERVE = tag(Registries.ITEM, "villager_reserve")
    val CROP_ITEMS = tag(Registries.ITEM, "crop_items")

    val FARM_ANIMALS = tag(Registries.ENTITY_TYPE, "farm_animals")
    val SHEARABLE_OVERRIDE = tag(Registries.ENTITY_TYPE, "shearable_override")
    val CARRYABLE = tag(Registries.ENTITY_TYPE, "carryable")

    /**
     * Every key shares the "vaw" namespace, so the path "shelves" becomes the identifier
     * vaw:shelves.
     */
    private fun <T> tag(registry: ResourceKey<out Registry<T>>, path: String): TagKey<T> =
        TagKey.create(registry, Identifier.fromNamespaceAndPath("vaw", path))
}
