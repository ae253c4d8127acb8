// Stand-in for MCA's net.conczin.mca.entity.EquipmentSet: only what this project uses (see README).
package net.conczin.mca.entity;

import net.minecraft.world.item.Item;

/** The kit a guard of some rank is meant to have: an item per hand and armour slot, air for none. */
public record EquipmentSet(Item mainHand, Item getOffHand, Item head, Item chest, Item legs, Item feet) {
}
