// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only what this project uses (see README).
package net.minecraft.client.renderer.feature;

/** Draws submitted models; here only the home of {@link CrumblingOverlay}. */
public class ModelFeatureRenderer {
    /** How far a block is broken (0 to 9), for the crack overlay. */
    public record CrumblingOverlay(int progress) {
    }
}
