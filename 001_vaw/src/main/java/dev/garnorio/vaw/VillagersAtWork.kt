/*
 * Sets up the mod once at startup. It loads config and data, registers built-in compat packs,
 * initializes attachments and advancements, and hands the API its built-in providers. It then
 * subscribes to Fabric damage, death, conversion, entity load and unload, tick and server-stop
 * events. After that, those callbacks route game events into the services, and server stop clears
 * their in-memory state.
 */
package dev.garnorio.vaw

import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.AllayHaulers
import dev.garnorio.vaw.brain.Conversions
import dev.garnorio.vaw.brain.ExternalDeliveries
import dev.garnorio.vaw.brain.GuardArmories
import dev.garnorio.vaw.brain.Infirmary
import dev.garnorio.vaw.brain.Pricks
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.VawData
import dev.garnorio.vaw.school.Schooling
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.BlockSeats
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Transport
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.npc.villager.Villager
import org.slf4j.LoggerFactory

/**
 * Fabric calls onInitialize once, as the mod's main entrypoint; the object keeps no state besides
 * its logger.
 */
object VillagersAtWork : ModInitializer {
    private val LOGGER = LoggerFactory.getLogger("vaw")

    override fun onInitialize() {
        // Reads the config from the loader's config directory before any other setup step runs.
        CoreConfig.load(FabricLoader.getInstance().configDir)
        VawData.register()
        // Built-in compat packs, enabled by default
        FabricLoader.getInstance().getModContainer("vaw").ifPresent { mod ->
            for (pack in listOf("farmersdelight", "alexsmobs", "macaws_furniture"))
                // Each pack is registered under the vaw namespace with its name as path (e.g.
                // vaw:farmersdelight) and starts enabled; if no mod container with id vaw is
                // found, ifPresent skips all three.
                ResourceLoader.registerBuiltinPack(Identifier.fromNamespaceAndPath("vaw", pack), mod, PackActivationType.DEFAULT_ENABLED)
        }
        Tools.init()
        Cargo.init()
        VawApi.registerArmoryAccess(GuardArmories)
        VawApi.registerDeliveries(ExternalDeliveries)
        VawApi.registerInfirmary(Infirmary)
        VillageAdvancements.init()
        VawApi.registerAdvancements(VillageAdvancements)

        // Damage that Pricks spares is cancelled
        ServerLivingEntityEvents.ALLOW_DAMAGE.register { entity, source, _ -> !Pricks.spared(entity, source) }

        // A dying villager drops its tools and the tools it carries
        ServerLivingEntityEvents.AFTER_DEATH.register { entity, _ ->
            if (entity is Villager) (entity.level() as? ServerLevel)?.let { level ->
                Tools.dropOnDeath(entity, level)
                // Reached only when the dead entity is a villager whose level is a ServerLevel;
                // the safe cast silently skips any other level.
                WorkService.dropCarriedTools(entity, level)
            }
        }

        // Conversions gets both the old entity and the one it became, e.g. a villager turned into
        // a zombie villager.
        ServerLivingEntityEvents.MOB_CONVERSION.register { previous, converted, _ ->
            Conversions.onConverted(previous, converted)
        }

        // Both handlers receive every loaded entity of every type, so any filtering by type is
        // theirs to do.
        ServerEntityEvents.ENTITY_LOAD.register { entity, level ->
            ErrorIcon.onEntityLoad(entity)
            Transport.onLoad(entity, level)
        }
        // Unloaded villagers and allays drop their in-memory state
        ServerEntityEvents.ENTITY_UNLOAD.register { entity, _ ->
            if (entity is Villager) { BindingService.forget(entity); Schooling.forget(entity) }
            if (entity is Allay) AllayHaulers.forget(entity)
        }
        // ContainerUse ticks once per server tick, after all levels have ticked.
        ServerTickEvents.END_SERVER_TICK.register { ContainerUse.tick() }

        // Every 200 ticks, sweep leftover seats
        ServerTickEvents.END_LEVEL_TICK.register { level ->
            if (level.gameTime % 200L == 0L) BlockSeats.sweep(level)
        }
        // Clearing these services on stop keeps their in-memory state from carrying over to a
        // later server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register {
            BindingService.clear(); ContainerUse.clear()
            Schooling.clear()
        }
        LOGGER.info("Villagers at Work initialized")
    }
}
