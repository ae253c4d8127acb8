// Stand-in for MCA's net.conczin.mca.resources.ClothingList: only what this project uses (see README).
package net.conczin.mca.resources;

import net.conczin.mca.entity.VillagerLike;

/** The clothes villagers may wear; the stand-in keeps one pool for every villager. */
public class ClothingList {
    private static final ClothingList INSTANCE = new ClothingList();

    private final WeightedPool<String> pool = new WeightedPool<>();

    public static ClothingList getInstance() {
        return INSTANCE;
    }

    public WeightedPool<String> getPool(VillagerLike<?> villager) {
        return pool;
    }
}
