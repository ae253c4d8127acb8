// Stand-in for Fabric API's net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel: only what this project uses (see README).
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Fabric's additions to block state models (the game's BlockStateModel extends this). */
public interface FabricBlockStateModel {
    /**
     * Emits this model's quads for the block at {@code pos}. There is no baked geometry in the
     * stand-in, so the base emits nothing.
     */
    default void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state,
                           RandomSource random, Predicate<Direction> cullTest) {
    }

    /**
     * A key that is equal for positions that get the same geometry, or null when geometry may
     * differ per position. The base model looks the same everywhere, so it is its own key.
     */
    default Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return this;
    }
}
