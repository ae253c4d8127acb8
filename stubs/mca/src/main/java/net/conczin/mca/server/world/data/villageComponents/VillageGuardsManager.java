// Stand-in for MCA's net.conczin.mca.server.world.data.villageComponents.VillageGuardsManager: only what this project uses (see README).
package net.conczin.mca.server.world.data.villageComponents;

import net.conczin.mca.entity.EquipmentSet;
import net.conczin.mca.registry.ProfessionsMCA;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Items;

/**
 * The kit a village gives its guards and archers, by the village's guard level: a sword (and from
 * level 1 a shield) for guards, a bow for archers, and no armour.
 */
public class VillageGuardsManager {
    private int level;

    public static EquipmentSet getGuardEquipmentForLevel(int level) {
        return new EquipmentSet(Items.IRON_SWORD, level > 0 ? Items.SHIELD : Items.AIR,
            Items.AIR, Items.AIR, Items.AIR, Items.AIR);
    }

    public static EquipmentSet getArcherEquipmentForLevel(int level) {
        return new EquipmentSet(Items.BOW, Items.AIR, Items.AIR, Items.AIR, Items.AIR, Items.AIR);
    }

    /** The kit for this village's level and the given guard profession. */
    public EquipmentSet getGuardEquipment(VillagerProfession profession) {
        return profession == ProfessionsMCA.ARCHER ? getArcherEquipmentForLevel(level) : getGuardEquipmentForLevel(level);
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
