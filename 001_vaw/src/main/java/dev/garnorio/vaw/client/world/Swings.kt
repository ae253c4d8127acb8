package dev.garnorio.vaw.client.world

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Advances vanilla villagers' attack swings client-side.
 *
 * The swing timer runs for the held item's swing duration, and attackAnim is set
 * from it each tick.
 */
object Swings {

    private val VILLAGER = Identifier.withDefaultNamespace("villager")

    fun tick(villager: Villager) {
        if (!villager.level().isClientSide) return
        // The registry key check limits this to the vanilla villager type.
        if (BuiltInRegistries.ENTITY_TYPE.getKey(villager.type) != VILLAGER) return

        // Falls back to the main hand when no arm is recorded.
        val hand = villager.swingingArm ?: InteractionHand.MAIN_HAND
        val duration = villager.getItemInHand(hand).swingAnimation.duration()

        if (villager.swinging) {
            villager.swingTime += 1
            if (villager.swingTime >= duration) {
                villager.swingTime = 0
                villager.swinging = false
            }
        } else {
            villager.swingTime = 0
        }

        // With duration 6 and swingTime 3 this is 0.5; the reset at duration keeps it below 1.
        villager.attackAnim = villager.swingTime.toFloat() / duration
    }

    /**
     * The swing fraction 0..1 for this villager.
     */
    fun progress(villager: Villager, partialTicks: Float): Float = villager.getAttackAnim(partialTicks)
}
