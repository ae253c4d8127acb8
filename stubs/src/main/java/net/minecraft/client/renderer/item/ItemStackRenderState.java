// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState: only what this project uses (see README).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import org.joml.Matrix4f;

/**
 * An item as it will be drawn: a list of layers (the first {@code activeLayerCount} of
 * {@code layers} are in use) and the things that make two states look the same.
 */
public class ItemStackRenderState {
    private LayerRenderState[] layers = {new LayerRenderState()};
    private int activeLayerCount;
    private final List<Object> modelIdentityElements = new ArrayList<>();

    /** Drops all layers and the identity. Layer objects are kept for reuse. */
    public void clear() {
        for (int i = 0; i < activeLayerCount; i++) layers[i].clear();
        activeLayerCount = 0;
        modelIdentityElements.clear();
    }

    public boolean isEmpty() {
        return activeLayerCount == 0;
    }

    /** Adds a layer, reusing a cleared one when there is one. */
    public LayerRenderState newLayer() {
        if (activeLayerCount == layers.length) {
            layers = Arrays.copyOf(layers, layers.length * 2);
            for (int i = activeLayerCount; i < layers.length; i++) layers[i] = new LayerRenderState();
        }
        return layers[activeLayerCount++];
    }

    /** Records something that tells this state apart from states drawn by other models. */
    public void appendModelIdentityElement(Object element) {
        modelIdentityElements.add(element);
    }

    /** Would submit every active layer at the stack's pose. Nothing is drawn here (no rendering). */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }

    /** One drawn layer: the display transform and a local transform applied before it. */
    public static class LayerRenderState {
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private final Matrix4f localTransform = new Matrix4f();

        public void setItemTransform(ItemTransform transform) {
            this.itemTransform = transform;
        }

        void clear() {
            itemTransform = ItemTransform.NO_TRANSFORM;
            localTransform.identity();
        }
    }
}
