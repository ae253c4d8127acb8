/*
 * Sets up the mod once at startup. It loads the config, registers data, the bundled Farmer's
 * Delight pack, the attachments and the API services. It then subscribes to Fabric entity, tick
 * and lifecycle events, and each handler forwards to one of the mod's services. Per-entity state
 * is dropped when a villager or allay unloads. Per-server state is dropped when the server stops.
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
import dev.garnorio.vaw.signal.ErrorIcon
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
import net.fabricmc.loader.api.ModContainer
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.npc.villager.Villager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Fabric calls onInitialize on this object because it implements ModInitializer.
 */
object VillagersAtWork : ModInitializer {

    private val LOGGER: Logger = LoggerFactory.getLogger("vaw")

    override fun onInitialize() {
        // Loads the config first, from the loader's config directory, before any of the
        // registrations below.
        CoreConfig.load(FabricLoader.getInstance().configDir)
        VawData.register()
        // The Farmer's Delight data pack ships inside this mod and is on by default.
        FabricLoader.getInstance().getModContainer("vaw").ifPresent { registerFarmersDelight(it) }
        Tools.init()
        Cargo.init()
        VawApi.registerArmoryAccess(GuardArmories)
        VawApi.registerDeliveries(ExternalDeliveries)
        VawApi.registerInfirmary(Infirmary)
        // Runs init on VillageAdvancements before the object is handed to VawApi.
        VillageAdvancements.init()
        VawApi.registerAdvancements(VillageAdvancements)

        // Fabric cancels the damage when this returns false, so damage is blocked whenever
        // Pricks.spared returns true.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register { entity, source, _ ->
            !Pricks.spared(entity, source)
        }

        // Only villagers are handled, and the safe cast skips any level that is not a ServerLevel.
        // Worn tools and carried tools are dropped by separate calls.
        ServerLivingEntityEvents.AFTER_DEATH.register { entity, _ ->
            if (entity is Villager) (entity.level() as? ServerLevel)?.let {
                Tools.dropOnDeath(entity, it)
                WorkService.dropCarriedTools(entity, it)
            }
        }

        // Gets the entity before conversion and the entity it became.
        ServerLivingEntityEvents.MOB_CONVERSION.register { previous, converted, _ ->
            Conversions.onConverted(previous, converted)
        }

        ServerEntityEvents.ENTITY_LOAD.register { entity, level ->
            ErrorIcon.onEntityLoad(entity)
            // Runs for every loaded entity, after the error-icon check.
            Transport.onLoad(entity, level)
        }

        // Each unloaded villager or allay has its tracked state forgotten, and other entity types
        // are ignored.
        ServerEntityEvents.ENTITY_UNLOAD.register { entity, _ ->
            if (entity is Villager) BindingService.forget(entity)
            if (entity is Allay) AllayHaulers.forget(entity)
        }

        // ContainerUse is advanced once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register { _ -> ContainerUse.tick() }
        ServerLifecycleEvents.SERVER_STOPPED.register {
            // Per-server state is dropped so a restarted server starts clean.
            BindingService.clear()
            ContainerUse.clear()
        }

        LOGGER.info("Villagers at Work initialized")
    }

    private fun registerFarmersDelight(mod: ModContainer) {
        // The pack gets id `vaw:farmersdelight`. DEFAULT_ENABLED turns it on without user action.
        ResourceLoader.registerBuiltinPack(
            Identifier.fromNamespaceAndPath("vaw", "farmersdelight"),
            mod,
            PackActivationType.DEFAULT_ENABLED,
        )
    }
}
