package dev.garnorio.vaw.world

import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.npc.villager.Villager

/** Plays a villager's main-hand swing animation. */
object Swinging {
    /**
     * Always swings the main hand; the off hand is never animated here.
     */
    fun mainHand(villager: Villager) {
        villager.swingForAttack(InteractionHand.MAIN_HAND)
    }
}
