/*
 * A stateless helper with one call and no shared state, so callers need no setup or call order.
 */
package dev.garnorio.vaw.world

import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Swings a villager's main hand.
 */
object Swinging {

    fun mainHand(villager: Villager) {
        villager.swing(InteractionHand.MAIN_HAND)
    }
}
