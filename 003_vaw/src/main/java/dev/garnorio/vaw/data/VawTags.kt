/*
 * Declares the tag keys the mod looks up for blocks, damage types, items and entity types, each
 * under the vaw namespace. Every key is built through the private tag helper when the object is
 * first touched, so the registry and path given here are all that set one key apart from another.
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

object VawTags {
    val SHELVES: TagKey<Block> = tag(Registries.BLOCK, "shelves")
    val CHESTS: TagKey<Block> = tag(Registries.BLOCK, "chests")
    val STORAGE_TARGETS: TagKey<Block> = tag(Registries.BLOCK, "storage_targets")
    val WORKSTATION_CONTAINERS: TagKey<Block> = tag(Registries.BLOCK, "workstation_containers")
    val LEASH_PHASEABLE: TagKey<Block> = tag(Registries.BLOCK, "leash_phaseable")
    val KEEP_CLEAR_AROUND: TagKey<Block> = tag(Registries.BLOCK, "keep_clear_around")

    val PRICKS: TagKey<DamageType> = tag(Registries.DAMAGE_TYPE, "pricks")

    val COMPOSTABLE_SURPLUS: TagKey<Item> = tag(Registries.ITEM, "compostable_surplus")
    val SMELTABLE_ORE: TagKey<Item> = tag(Registries.ITEM, "smeltable_ore")
    val ARMORER_INGOTS: TagKey<Item> = tag(Registries.ITEM, "armorer_ingots")
    val FUEL: TagKey<Item> = tag(Registries.ITEM, "fuel")
    val STATION_FUEL: TagKey<Item> = tag(Registries.ITEM, "station_fuel")
    val VILLAGER_RESERVE: TagKey<Item> = tag(Registries.ITEM, "villager_reserve")
    val CROP_ITEMS: TagKey<Item> = tag(Registries.ITEM, "crop_items")
    val BOTTLES: TagKey<Item> = tag(Registries.ITEM, "bottles")

    val FARM_ANIMALS: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "farm_animals")

    val SHEARABLE_OVERRIDE: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "shearable_override")

    val CARRYABLE: TagKey<EntityType<*>> = tag(Registries.ENTITY_TYPE, "carryable")

    /**
     * The type parameter ties the key's element type to the registry it is made against, so a
     * block tag cannot be built on the item registry; only the path varies, and the namespace is
     * fixed.
     */
    private fun <T> tag(registry: ResourceKey<out Registry<T>>, path: String) =
        TagKey.create(registry, Identifier.fromNamespaceAndPath("vaw", path))
}
