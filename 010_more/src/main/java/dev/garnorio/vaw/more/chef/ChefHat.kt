/*
 * Registers one chef hat item that stacks to one and equips in the head slot, and builds an
 * equipment asset key from the same identifier as the item.
 */
package dev.garnorio.vaw.more.chef

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.equipment.EquipmentAsset
import net.minecraft.world.item.equipment.EquipmentAssets

/** The chef hat item, worn on the head, with its own equipment asset. */
object ChefHat {
    private val ID = Identifier.fromNamespaceAndPath("vaw_more", "chef_hat")
    private val KEY: ResourceKey<Item> = ResourceKey.create(Registries.ITEM, ID)

    /**
     * Reuses ID under the equipment asset root, so the worn asset shares the item's namespace and
     * path.
     */
    val ASSET: ResourceKey<EquipmentAsset> = ResourceKey.create(EquipmentAssets.ROOT_ID, this.ID)

    /**
     * Registration runs when this object is first initialized, and the properties carry the same
     * KEY that the item is registered under.
     */
    val ITEM: Item = Registry.register(
        BuiltInRegistries.ITEM,
        KEY,
        Item(Item.Properties().setId(KEY).stacksTo(1).equippable(EquipmentSlot.HEAD)),
    )
}
