// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerType: only what this project uses (see README).
package net.minecraft.world.entity.npc.villager;

/** The biome look of a villager (its outfit). */
public final class VillagerType {
    public static final VillagerType PLAINS = new VillagerType("plains");

    private final String name;

    public VillagerType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
