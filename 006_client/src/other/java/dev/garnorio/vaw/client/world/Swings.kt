package dev.garnorio.vaw.client.world

import net.minecraft.resources.Identifier
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Swing-progress lookup for villagers.
 */
object Swings {

    /**
     * Identifier in the default namespace, i.e. minecraft:villager.
     */
    private val VILLAGER = Identifier.withDefaultNamespace("villager")

    /** No-op, called from the villager tick mixin. */
    fun tick(villager: Villager) {}

    /** Swing progress in 0–1. */
    fun progress(villager: Villager, partialTicks: Float): Float = villager.getSwingAnimation(partialTicks)
}
