/*
 * Registers the chopping block's entity renderer and adds the chopping block item model's codec to
 * the client's item model ID mapper.
 */
package dev.garnorio.vaw.more.client

import dev.garnorio.vaw.more.lumberjack.ChoppingBlock
import net.fabricmc.api.ClientModInitializer
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers
import net.minecraft.client.renderer.item.ItemModels

object MoreVillagersAtWorkClient : ClientModInitializer {

    override fun onInitializeClient() {
        BlockEntityRenderers.register(ChoppingBlock.ENTITY) { context -> ChoppingBlockRenderer(context) }
        // This maps ChoppingBlockItemModel.ID to its unbaked codec, so model definitions that use
        // that ID can be decoded.
        ItemModels.ID_MAPPER.put(ChoppingBlockItemModel.ID, ChoppingBlockItemModel.Unbaked.CODEC)
    }
}
