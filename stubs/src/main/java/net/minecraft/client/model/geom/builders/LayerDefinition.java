// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.LayerDefinition: only what this project uses (see README).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with the size of the texture it is drawn with. */
public record LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /** Builds the root part with all its children. */
    public ModelPart bakeRoot() {
        return mesh.getRoot().bake();
    }
}
