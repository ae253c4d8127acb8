package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.Breeding
import dev.garnorio.vaw.api.BreedingProvider
import dev.garnorio.vaw.api.VawApi
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Breeding for MCA villagers: only a married pair can start a pregnancy.
 */
object McaBreeding : BreedingProvider {

    override fun breed(level: ServerLevel, first: Villager, second: Villager): Breeding {
        val one = first as? VillagerEntityMCA
        val other = second as? VillagerEntityMCA
        // NOT_MINE is returned only when neither villager is an MCA villager.
        if (one == null && other == null) return Breeding.NOT_MINE
        // An MCA villager never breeds with a plain one.
        if (one == null || other == null) return Breeding.REFUSED
        // Marriage is checked from the first villager's side only.
        if (!one.relationships.isMarriedTo(other.uuid)) return Breeding.REFUSED
        // A gestation that fails to start is also a refusal.
        return if (one.relationships.pregnancy.tryStartGestation()) Breeding.CONCEIVED else Breeding.REFUSED
    }

    /**
     * True exactly when bedtime breeding is off.
     */
    fun procreatesPerMinute() = !VawApi.bedtimeBreeding
}
