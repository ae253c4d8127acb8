// Stand-in for MCA's net.conczin.mca.entity.VillagerEntityMCA: only what this project uses (see README).
package net.conczin.mca.entity;

import net.conczin.mca.entity.ai.Traits;
import net.conczin.mca.entity.ai.brain.VillagerBrain;
import net.conczin.mca.entity.ai.relationship.AgeState;
import net.conczin.mca.entity.ai.relationship.Relationship;
import net.conczin.mca.registry.ProfessionsMCA;
import net.conczin.mca.resources.ClothingList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.Level;

/**
 * An MCA villager: a villager with relationships, a home, MCA's own mind (mood, chores), traits,
 * an age stage and clothes. Guards and archers are the villagers with MCA's guard professions.
 */
public class VillagerEntityMCA extends Villager implements VillagerLike<VillagerEntityMCA> {
    private final Relationship relationships = new Relationship();
    private final Residency residency = new Residency();
    private final VillagerBrain villagerBrain = new VillagerBrain();
    private final Traits traits = new Traits();
    private AgeState ageState = AgeState.ADULT;
    private String clothes = "";
    private boolean clothingLocked;

    public VillagerEntityMCA(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerProfession getProfession() {
        return getVillagerData().profession().value();
    }

    public boolean isGuard() {
        return getProfession() == ProfessionsMCA.GUARD || getProfession() == ProfessionsMCA.ARCHER;
    }

    public Brain<Villager> getMcaBrain() {
        return getBrain();
    }

    public Relationship getRelationships() {
        return relationships;
    }

    public Residency getResidency() {
        return residency;
    }

    public VillagerBrain getVillagerBrain() {
        return villagerBrain;
    }

    public Traits getTraits() {
        return traits;
    }

    public AgeState getAgeState() {
        return ageState;
    }

    public void setAgeState(AgeState ageState) {
        this.ageState = ageState;
    }

    @Override
    public String getClothes() {
        return clothes;
    }

    public void setClothes(String clothes) {
        this.clothes = clothes;
    }

    /** Whether the player has fixed this villager's clothes. */
    public boolean isClothingLocked() {
        return clothingLocked;
    }

    @Override
    public void randomizeClothes() {
        String drawn = ClothingList.getInstance().getPool(this).pick(getRandom().nextDouble());
        if (drawn != null) clothes = drawn;
    }
}
