package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.VawApi
import net.conczin.mca.registry.EntitiesMCA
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
        // MCA's villagers are of its own types: they show their signal, swing their tools and wear the hats as armour.
        val villagers = listOf(EntitiesMCA.MALE_VILLAGER, EntitiesMCA.FEMALE_VILLAGER)
        for (types in listOf(VawApi.errorIconTypes, VawApi.toolSwingTypes, VawApi.headwearAsArmourTypes)) types += villagers
    }
}
