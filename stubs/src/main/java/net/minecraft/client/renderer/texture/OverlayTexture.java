// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: only what this project uses (see README).
package net.minecraft.client.renderer.texture;

/** Overlay coordinates packed into an int. */
public final class OverlayTexture {
    /** The overlay that changes nothing. */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
