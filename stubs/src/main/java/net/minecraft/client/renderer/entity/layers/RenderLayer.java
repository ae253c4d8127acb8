// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: only what this project uses (see README).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

/** Something drawn on top of an entity, sharing its renderer's model. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    /** Submits what this layer draws for {@code state}. */
    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot, float xRot);

    /**
     * Would submit {@code model}, as already posed, cut out with {@code texture}, tinted by
     * {@code color}, in draw {@code order}. Nothing is drawn here (no rendering).
     */
    protected static <S> void renderColoredCutoutModel(
            Model<S> model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector,
            int lightCoords, S state, int color, int order) {
    }
}
