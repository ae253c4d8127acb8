// Stand-in for MCA's mod initializer: only what this project uses (see README).
package net.conczin.mca;

import java.util.Optional;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.registry.EntitiesMCA;
import net.conczin.mca.registry.ProfessionsMCA;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Starts the mod: registers its villager entity types and its professions, and once a game minute
 * (1200 ticks) runs the procreation pass of each village that MCA villagers of a level live in.
 */
public class MCA implements ModInitializer {
    private static final int MINUTE = 1200;

    @Override
    public void onInitialize() {
        EntitiesMCA.touch();
        ProfessionsMCA.touch();
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            if (level.getGameTime() % MINUTE != 0) return;
            level.getEntities(EntityTypeTest.forClass(VillagerEntityMCA.class), villager -> true).stream()
                .map(villager -> villager.getResidency().getHomeVillage()).flatMap(Optional::stream).distinct()
                .forEach(village -> village.getProcreationManager().procreate(level));
        });
    }
}
