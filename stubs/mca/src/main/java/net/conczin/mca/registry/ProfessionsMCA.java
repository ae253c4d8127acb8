// Stand-in for MCA's net.conczin.mca.registry.ProfessionsMCA: only what this project uses (see README).
package net.conczin.mca.registry;

import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/** MCA's professions, registered as mca:guard and mca:archer; neither has a job site. */
public final class ProfessionsMCA {
    public static final VillagerProfession GUARD = register("guard");
    public static final VillagerProfession ARCHER = register("archer");

    private ProfessionsMCA() {
    }

    /** Loads the class, so its professions are registered. */
    public static void touch() {
    }

    private static VillagerProfession register(String name) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, Identifier.fromNamespaceAndPath("mca", name),
            new VillagerProfession(Component.translatable("entity.mca." + name), type -> false, type -> false,
                ImmutableSet.of(), ImmutableSet.of(), null, new Int2ObjectOpenHashMap<>()));
    }
}
