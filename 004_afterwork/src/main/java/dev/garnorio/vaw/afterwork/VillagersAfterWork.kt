/*
 * Starts the after-work feature once at mod load. It reads the config file first, because the
 * bedtime-breeding step reads a setting from it. It then registers the cook keep-back provider
 * with the shared API, sets up tables, adds two data reload listeners and hooks three server
 * events. Unloading a villager drops the state held for it. Each level tick advances FiresOut.
 * Server stop clears every component's stored state, so nothing carries over into a later server
 * run in the same process.
 */
package dev.garnorio.vaw.afterwork

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.evening.Bedside
import dev.garnorio.vaw.afterwork.evening.Campfires
import dev.garnorio.vaw.afterwork.evening.Children
import dev.garnorio.vaw.afterwork.evening.Cooks
import dev.garnorio.vaw.afterwork.evening.Evening
import dev.garnorio.vaw.afterwork.evening.EveningLights
import dev.garnorio.vaw.afterwork.evening.FiresOut
import dev.garnorio.vaw.afterwork.evening.Gathering
import dev.garnorio.vaw.afterwork.evening.Jukeboxes
import dev.garnorio.vaw.afterwork.evening.Resting
import dev.garnorio.vaw.afterwork.evening.Tables
import dev.garnorio.vaw.afterwork.evening.WindowCovers
import dev.garnorio.vaw.api.VawApi
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackType
import net.minecraft.world.entity.npc.villager.Villager
import org.slf4j.LoggerFactory

/**
 * Bootstrap for the after-work feature: configuration, the API keep-back provider,
 * data reload listeners, and per-villager cleanup.
 */
object VillagersAfterWork : ModInitializer {
    private val LOGGER = LoggerFactory.getLogger("vaw-after-work")

    const val NAMESPACE: String = "vaw_after_work"

    override fun onInitialize() {
        // The config file is loaded here, once, before anything that reads it.
        AfterWorkConfig.load(FabricLoader.getInstance().configDir)
        VawApi.registerKeepBackProvider(Cooks)
        // Reads a loaded setting, so this must stay after AfterWorkConfig.load; when the setting
        // is off, the API call is simply not made.
        if (AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING)) VawApi.enableBedtimeBreeding()
        Tables.register()
        // Each listener gets its own id under NAMESPACE and its own data schema: one for evening
        // lights, one for window covers.
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
            Identifier.fromNamespaceAndPath(NAMESPACE, "evening_light"), EveningLights.SCHEMA)
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
            Identifier.fromNamespaceAndPath(NAMESPACE, "window_cover"), WindowCovers.SCHEMA)

        // Only villagers are handled here. Bedside state is keyed by UUID, while Evening and
        // Children are given the entity itself.
        ServerEntityEvents.ENTITY_UNLOAD.register { entity, _ ->
            if (entity is Villager) {
                Evening.forget(entity)
                Children.forget(entity)
                Bedside.forget(entity.uuid)
            }
        }
        // Runs at the end of each loaded level's tick, once per level.
        ServerTickEvents.END_LEVEL_TICK.register { level -> FiresOut.tick(level) }
        // Any new component that keeps state across ticks needs its own clear call added here.
        ServerLifecycleEvents.SERVER_STOPPED.register {
            Evening.clear()
            FiresOut.clear()
            Children.clear()
            Campfires.clear()
            Resting.clear()
            Tables.clear()
            Jukeboxes.clear()
            Gathering.clear()
            EveningLights.clear()
            WindowCovers.clear()
            Bedside.clear()
        }

        LOGGER.info("Villagers after Work initialized")
    }
}
