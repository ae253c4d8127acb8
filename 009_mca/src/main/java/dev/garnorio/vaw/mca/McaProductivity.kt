/*
 * Shifts base productivity by the MCA villager's mood, scaled by a configured spread; non-MCA
 * villagers get null.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.ProductivityProvider
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.MoodGroup
import net.minecraft.world.entity.npc.villager.Villager

object McaProductivity : ProductivityProvider {
    override fun productivity(villager: Villager, base: Double): Double? {
        val mca = villager as? VillagerEntityMCA ?: return null
        return adjusted(base, mca.villagerBrain.moodValue, McaConfig.moodProductivity)
    }

    /**
     * Mood is clamped, then divided by 15: with spread 0.3 and clamped mood 5, base 1.0 becomes
     * 1.1.
     */
    fun adjusted(base: Double, mood: Int, spread: Double): Double =
        base + spread * MoodGroup.clampMood(mood) / 15
}
