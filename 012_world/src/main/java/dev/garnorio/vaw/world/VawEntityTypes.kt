/*
 * Holds the vanilla villager, item display and armor stand entity types as explicitly typed
 * properties of one singleton object, reading each from EntityType.
 */
package dev.garnorio.vaw.world

import net.minecraft.world.entity.Display
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.npc.villager.Villager

object VawEntityTypes {

    val VILLAGER: EntityType<Villager> = EntityType.VILLAGER
    val ITEM_DISPLAY: EntityType<Display.ItemDisplay> = EntityType.ITEM_DISPLAY
    val ARMOR_STAND: EntityType<ArmorStand> = EntityType.ARMOR_STAND
}
