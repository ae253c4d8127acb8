// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset: only what this project uses (see README).
package net.minecraft.world.item.equipment;

/** The look of worn equipment; only named by key here. */
public interface EquipmentAsset {
}
