// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: only what this project uses (see README).
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of a model: the model's id and the layer name. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
