// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What a block entity renderer needs for one frame: where, which state, the light, any cracks. */
public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public int lightCoords;
    public ModelFeatureRenderer.CrumblingOverlay breakProgress;
}
