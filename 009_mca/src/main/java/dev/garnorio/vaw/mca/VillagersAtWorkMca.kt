package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.VawApi
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader

/** Starts the MCA part: its config, and the providers through which the core asks about MCA villagers. */
object VillagersAtWorkMca : ModInitializer {
    override fun onInitialize() {
        McaConfig.load(FabricLoader.getInstance().configDir)
        VawApi.registerProductivityProvider(McaProductivity)
        VawApi.registerFamilyProvider(McaFamily)
        VawApi.registerSchoolProvider(McaSchool)
        VawApi.registerBreedingProvider(McaBreeding)
        VawApi.registerDietProvider(McaDiet)
        // MCA's guards are the ones the village armories open to.
        VawApi.guardProvider = GuardBrains
    }
}
