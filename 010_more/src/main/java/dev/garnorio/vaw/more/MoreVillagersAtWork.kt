/*
 * Sets up the mod when Fabric starts it: the config is read from Fabric's config directory first,
 * then each profession from the list is registered, then the uniforms. The profession list depends
 * on which mods are loaded.
 */
package dev.garnorio.vaw.more

import dev.garnorio.vaw.more.beekeeper.Beekeeper
import dev.garnorio.vaw.more.chef.Chef
import dev.garnorio.vaw.more.common.Uniforms
import dev.garnorio.vaw.more.config.MoreConfig
import dev.garnorio.vaw.more.lumberjack.Lumberjack
import dev.garnorio.vaw.more.profession.MoreProfession
import dev.garnorio.vaw.more.profession.MoreProfessions
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

object MoreVillagersAtWork : ModInitializer {

    const val NAMESPACE = "vaw_more"

    private val LOGGER = LoggerFactory.getLogger("vaw-more")

    override fun onInitialize() {
        MoreConfig.load(FabricLoader.getInstance().configDir)

        for (profession in professions()) {
            MoreProfessions.register(profession)
        }
        Uniforms.register()

        LOGGER.info("More Villagers at Work initialized")
    }

    /** The More professions to register. The [Chef] needs Farmer's Delight. */
    private fun professions(): List<MoreProfession> {
        val professions = mutableListOf<MoreProfession>()
        // The Chef is added only when a mod with this id is loaded. Otherwise it is left out with
        // a log line, and the Beekeeper and Lumberjack are still added.
        if (FabricLoader.getInstance().isModLoaded(FARMERS_DELIGHT)) {
            professions.add(Chef.profession)
        } else {
            LOGGER.info("Farmer's Delight is not installed: no Chef")
        }
        professions.add(Beekeeper.profession)
        professions.add(Lumberjack.profession)
        return professions
    }

    /**
     * This is the mod id that is checked with Fabric's loader.
     */
    private const val FARMERS_DELIGHT = "farmersdelight"
}
