// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAssets: only what this project uses (see README).
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface EquipmentAssets {
    /** The key under which equipment asset keys are made. */
    ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
}
