// Stand-in for MCA's entity types: only what this project uses (see README).
package net.conczin.mca.registry;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;

/**
 * MCA's villagers, of its own entity types (not minecraft:villager), registered as
 * mca:male_villager and mca:female_villager when this class loads.
 */
public final class EntitiesMCA {
    public static final EntityType<VillagerEntityMCA> MALE_VILLAGER = register("male_villager");
    public static final EntityType<VillagerEntityMCA> FEMALE_VILLAGER = register("female_villager");

    private EntitiesMCA() {
    }

    /** Loads the class, so its types are registered. */
    public static void touch() {
    }

    private static EntityType<VillagerEntityMCA> register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("mca", name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id,
            new EntityType<>(id, VillagerEntityMCA::new, EntityDimensions.scalable(0.6f, 1.95f)));
    }
}
