// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModel: only what this project uses (see README).
package net.minecraft.client.renderer.block.dispatch;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;

/** The baked model of one block state. Fabric's quad methods come from {@link FabricBlockStateModel}. */
public interface BlockStateModel extends FabricBlockStateModel {
}
