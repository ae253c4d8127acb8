/*
 * Sets up the client side: loads tool offsets from the config directory, registers the villager
 * arms model layer and the meals-on-slabs feature, then hooks villager renderers so each gains a
 * working-tool layer and a fishing-line layer. The render-layer callback bakes the arms layer
 * registered here, so that registration must stay.
 */
package dev.garnorio.vaw.client

import dev.garnorio.vaw.api.VawAttachments
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.renderer.entity.VillagerRenderer
import org.slf4j.LoggerFactory

object VawClient : ClientModInitializer {
    private val LOGGER = LoggerFactory.getLogger("vaw/client")

    override fun onInitializeClient() {
        // Read before anything is drawn; WorkingToolLayer applies ToolOffsets.current to every
        // tool it submits.
        ToolOffsets.load(FabricLoader.getInstance().configDir)

        ModelLayerRegistry.registerModelLayer(VillagerArmsModel.LAYER, VillagerArmsModel::createLayer)
        MealsOnSlabs.register()

        // Only villager renderers get the layers. Each one bakes its own arms model from the layer
        // registered just above.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register { _, entityRenderer, helper, context ->
            if (entityRenderer is VillagerRenderer) {
                val baked = context.bakeLayer(VillagerArmsModel.LAYER)
                helper.register(WorkingToolLayer(entityRenderer, VillagerArmsModel(baked)))
                helper.register(FishingLineLayer(entityRenderer))
            }
        }

        LOGGER.debug("Villagers at Work client ready; working tool attachment {}", VawAttachments.WORKING_TOOL.identifier())
    }
}
