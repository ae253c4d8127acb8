package dev.garnorio.vaw.mca

import net.minecraft.world.item.Item
import net.minecraft.world.item.Items

/** What guards bring home from their fights. */
object GuardLoot {
    /** The zombies' rotten flesh, which the cleric's shelf orders. */
    val LOOT: Item = Items.ROTTEN_FLESH
}
