// Stand-in for Fabric API's net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier: only what this project uses (see README).
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Listeners that may replace models while they load, and the phases they run in. */
public final class ModelModifier {
    /** The phase for modifiers that wrap a model rather than replace it. */
    public static final Identifier WRAP_PHASE = Identifier.fromNamespaceAndPath("fabric", "wrap");

    private ModelModifier() {
    }

    /** Runs on each block state model after it is baked; returns the model to use instead. */
    @FunctionalInterface
    public interface AfterBakeBlock {
        BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

        /** Which block state the model is for. */
        interface Context {
            BlockState state();
        }
    }
}
