/*
 * Collects the villager, item display and armor stand entity types in one object, so other code
 * can reach them through a single place.
 */
package dev.garnorio.vaw.world

import net.minecraft.world.entity.Display
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Each field holds the matching EntityTypes constant as it is.
 */
object VawEntityTypes {
    val VILLAGER: EntityType<Villager> = EntityTypes.VILLAGER
    val ITEM_DISPLAY: EntityType<Display.ItemDisplay> = EntityTypes.ITEM_DISPLAY
    val ARMOR_STAND: EntityType<ArmorStand> = EntityTypes.ARMOR_STAND
}
