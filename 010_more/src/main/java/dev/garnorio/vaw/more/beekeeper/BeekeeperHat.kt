/*
 * Registers the Beekeeper's Hat item under the mod namespace and keeps the equipment asset key
 * that the Beekeeper profession uses for its uniform.
 */
package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.more.MoreVillagersAtWork
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.equipment.EquipmentAsset
import net.minecraft.world.item.equipment.EquipmentAssets

/**
 * The item is registered when this object is first initialized, so the first read of ITEM or ASSET
 * causes the registration.
 */
object BeekeeperHat {

    private val ID = Identifier.fromNamespaceAndPath(MoreVillagersAtWork.NAMESPACE, "beekeeper_hat")
    private val KEY = ResourceKey.create(Registries.ITEM, ID)
    /**
     * Both the asset key and the item key are built from the same id.
     */
    val ASSET: ResourceKey<EquipmentAsset> = ResourceKey.create(EquipmentAssets.ROOT_ID, ID)

    /** The Beekeeper's Hat: a single-stack item worn on the head. */
    val ITEM: Item = Registry.register(
        BuiltInRegistries.ITEM,
        KEY,
        Item(Item.Properties().setId(KEY).stacksTo(1).equippable(EquipmentSlot.HEAD)),
    )
}
