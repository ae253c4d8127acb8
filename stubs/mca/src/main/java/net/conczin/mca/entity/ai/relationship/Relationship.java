// Stand-in for MCA's net.conczin.mca.entity.ai.relationship.Relationship: only what this project uses (see README).
package net.conczin.mca.entity.ai.relationship;

import java.util.UUID;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.Pregnancy;
import net.conczin.mca.server.world.data.FamilyTreeNode;

/** A villager's spouse, pregnancy and family entry (null when it has none). */
public class Relationship {
    private final VillagerEntityMCA villager;
    private final Pregnancy pregnancy = new Pregnancy(this);
    private UUID spouse;
    private FamilyTreeNode familyEntry;

    public Relationship(VillagerEntityMCA villager) {
        this.villager = villager;
    }

    public VillagerEntityMCA getVillager() {
        return villager;
    }

    /** The spouse, when it is an MCA villager of this villager's level; else null. */
    public VillagerEntityMCA getSpouse() {
        return spouse != null && villager.level().getEntity(spouse) instanceof VillagerEntityMCA other ? other : null;
    }

    public boolean isMarriedTo(UUID other) {
        return other != null && other.equals(spouse);
    }

    public void marry(UUID spouse) {
        this.spouse = spouse;
    }

    public Pregnancy getPregnancy() {
        return pregnancy;
    }

    public FamilyTreeNode getFamilyEntry() {
        return familyEntry;
    }

    public void setFamilyEntry(FamilyTreeNode familyEntry) {
        this.familyEntry = familyEntry;
    }
}
