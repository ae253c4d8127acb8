// Stand-in for MCA's mod initializer: only what this project uses (see README).
package net.conczin.mca;

import net.conczin.mca.registry.EntitiesMCA;
import net.conczin.mca.registry.ProfessionsMCA;
import net.fabricmc.api.ModInitializer;

/** Starts the mod: registers its villager entity types and its professions. */
public class MCA implements ModInitializer {
    @Override
    public void onInitialize() {
        EntitiesMCA.touch();
        ProfessionsMCA.touch();
    }
}
