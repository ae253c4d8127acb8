// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: only what this project uses (see README).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

/** What a villager is: its look, its profession and its level (1 to 5). */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
