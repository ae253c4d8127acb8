/*
 * Defines the vaw-namespace tag keys for blocks, damage types, items and entity types. Every key
 * is built by the private tag helper from a registry key and a path, so each one resolves to the
 * identifier vaw:<path> within that registry. The keys are created once, when the object is first
 * initialized. A key only names a tag: which entries belong to it comes from the tag data loaded
 * for that registry.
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

/** Tag keys in the vaw namespace. */
object VawTags {

    // --- Block tags ---
    val SHELVES: TagKey<Block> = tag(Registries.BLOCK, "shelves")
    val CHESTS: TagKey<Block> = tag(Registries.BLOCK, "chests")
    val STORAGE_TARGETS: TagKey<Block> = tag(Registries.BLOCK, "storage_targets")
    val BUFFER_STORAGE_TARGETS: TagKey<Block> = tag(Registries.BLOCK, "buffer_storage_targets")
    val WORKSTATION_CONTAINERS: TagKey<Block> = tag(Registries.BLOCK, "workstation_containers")
    val LEASH_PHASEABLE: TagKey<Block> = tag(Registries.BLOCK, "leash_phaseable")
    val KEEP_CLEAR_AROUND: TagKey<Block> = tag(Registries.BLOCK, "keep_clear_around")

    // --- DamageType tags ---
    val PRICKS: TagKey<DamageType> = tag(Registries.DAMAGE_TYPE, "pricks")

    // --- Item tags ---
    val COMPOSTABLE_SURPLUS: TagKey<Item> = tag(Registries.ITEM, "compostable_surplus")
    val SMELTABLE_ORE: TagKey<Item> = tag(Registries.ITEM, "smeltable_ore")
    val ARMORER_INGOTS: TagKey<Item> = tag(Registries.ITEM, "armorer_ingots")
    /**
     * Because it is in the vaw namespace, this is a separate tag from any fuel tag in another
     * namespace, and also from STATION_FUEL below.
     */
    val FUEL: TagKey<Item> = tag(Registries.ITEM, "fuel")
    val STATION_FUEL: TagKey<Item> = tag(Registries.ITEM, "station_fuel")
    val VILLAGER_RESERVE: TagKey<Item> = tag(Registries.ITEM, "villager_reserve")
    val CROP_ITEMS: TagKey<Item> = tag(Registries.ITEM, "crop_items")
    val BOTTLES: TagKey<Item> = tag(Registries.ITEM, "bottles")
    val BUTCHER_PICKUP: TagKey<Item> = tag(Registries.ITEM, "butcher_pickup")

    // --- EntityType tags ---
    val FARM_ANIMALS: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "farm_animals")
    val SHEARABLE_OVERRIDE: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "shearable_override")
    val CARRYABLE: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "carryable")

    /**
     * The type parameter ties the key's element type to the registry, so tag(Registries.ITEM,
     * "fuel") yields a TagKey<Item> for vaw:fuel.
     */
    private fun <T> tag(registry: ResourceKey<out Registry<T>>, path: String): TagKey<T> =
        TagKey.create(registry, Identifier.fromNamespaceAndPath("vaw", path))
}
