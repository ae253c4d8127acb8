// Stand-in for MCA's net.conczin.mca.resources.ClothingList: only what this project uses (see README).
package net.conczin.mca.resources;

import java.util.HashMap;
import java.util.Map;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.VillagerLike;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The clothes villagers may wear: a pool per profession, of plain names, the profession's name and a
 * number ({@code farmer_1} to {@code farmer_3}), each as likely.
 */
public class ClothingList {
    private static final ClothingList INSTANCE = new ClothingList();
    private static final int OUTFITS = 3;

    private final Map<Identifier, WeightedPool<String>> pools = new HashMap<>();

    public static ClothingList getInstance() {
        return INSTANCE;
    }

    /** The pool of the villager's profession. */
    public WeightedPool<String> getPool(VillagerLike<?> villager) {
        Identifier profession = BuiltInRegistries.VILLAGER_PROFESSION.getKey(((VillagerEntityMCA) villager).getProfession());
        return pools.computeIfAbsent(profession, id -> {
            WeightedPool<String> pool = new WeightedPool<>();
            for (int outfit = 1; outfit <= OUTFITS; outfit++) pool.add(id.getPath() + "_" + outfit, 1f);
            return pool;
        });
    }
}
