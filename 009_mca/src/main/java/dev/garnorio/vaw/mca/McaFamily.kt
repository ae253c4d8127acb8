/*
 * Collects an MCA child's parent UUIDs from its family entry as a set; returns null for non-MCA
 * villagers or any missing link.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.FamilyProvider
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.world.entity.npc.villager.Villager
import java.util.UUID

object McaFamily : FamilyProvider {
    override fun parents(child: Villager): Set<UUID>? {
        val parents = (child as? VillagerEntityMCA)?.relationships
            ?.familyEntry?.streamParents()?.toList()
            ?: return null
        return parents.toSet()
    }
}
