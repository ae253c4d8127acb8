/*
 * Decides whether an MCA villager goes to school: only a child or teen that is free to move and
 * has no chore does.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.SchoolProvider
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.Chore
import net.conczin.mca.entity.ai.MoveState
import net.conczin.mca.entity.ai.relationship.AgeState
import net.minecraft.world.entity.npc.villager.Villager

object McaSchool : SchoolProvider {
    override fun attends(villager: Villager): Boolean? {
        val mca = villager as? VillagerEntityMCA ?: return null
        val brain = mca.villagerBrain
        // A villager not in the MOVE state or assigned a chore never attends, whatever its age.
        if (brain.moveState != MoveState.MOVE || brain.currentJob != Chore.NONE) return false
        return when (mca.ageState) {
            AgeState.CHILD, AgeState.TEEN -> true
            AgeState.BABY, AgeState.TODDLER -> false
            // Other ages give no answer.
            else -> null
        }
    }
}
