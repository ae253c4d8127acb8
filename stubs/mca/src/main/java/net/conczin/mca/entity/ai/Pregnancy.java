// Stand-in for MCA's net.conczin.mca.entity.ai.Pregnancy: only what this project uses (see README).
package net.conczin.mca.entity.ai;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.relationship.Relationship;
import net.conczin.mca.registry.EntitiesMCA;

/** Whether a villager is carrying a child. */
public class Pregnancy {
    private final Relationship relationship;
    private boolean gestating;

    public Pregnancy(Relationship relationship) {
        this.relationship = relationship;
    }

    /** Starts a pregnancy, which a man's wife carries; false when one is already under way. */
    public boolean tryStartGestation() {
        VillagerEntityMCA spouse = relationship.getSpouse();
        if (relationship.getVillager().getType() == EntitiesMCA.MALE_VILLAGER && spouse != null
                && spouse.getType() == EntitiesMCA.FEMALE_VILLAGER) {
            return spouse.getRelationships().getPregnancy().tryStartGestation();
        }
        if (gestating) return false;
        gestating = true;
        return true;
    }

    public boolean isGestating() {
        return gestating;
    }
}
