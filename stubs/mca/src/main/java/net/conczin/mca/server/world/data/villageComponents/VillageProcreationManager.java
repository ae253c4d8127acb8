// Stand-in for MCA's net.conczin.mca.server.world.data.villageComponents.VillageProcreationManager: only what this project uses (see README).
package net.conczin.mca.server.world.data.villageComponents;

import java.util.List;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.relationship.AgeState;
import net.conczin.mca.registry.EntitiesMCA;
import net.conczin.mca.server.world.data.Village;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * MCA's village pass that lets couples have children, run once a game minute: each grown woman of the
 * village married to a grown villager of the village starts a pregnancy (one under way goes on).
 */
public class VillageProcreationManager {
    private final Village village;

    public VillageProcreationManager(Village village) {
        this.village = village;
    }

    public void procreate(ServerLevel level) {
        List<? extends VillagerEntityMCA> grown = level.getEntities(EntityTypeTest.forClass(VillagerEntityMCA.class),
            villager -> villager.getResidency().getHomeVillage().orElse(null) == village && villager.getAgeState() == AgeState.ADULT);
        for (VillagerEntityMCA mother : grown) {
            if (mother.getType() == EntitiesMCA.FEMALE_VILLAGER
                    && grown.stream().anyMatch(partner -> mother.getRelationships().isMarriedTo(partner.getUUID()))) {
                mother.getRelationships().getPregnancy().tryStartGestation();
            }
        }
    }
}
