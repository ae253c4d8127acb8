// Stand-in for the client's cardinal lighting value (the type ClientLevel.cardinalLighting() returns): only what this project uses (see README).
package net.minecraft.client.renderer.block;

/** How bright a face looks by the way it faces: top, bottom, north/south and east/west. */
public record CardinalLighting(float up, float down, float northSouth, float eastWest) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(1f, 0.5f, 0.8f, 0.6f);
}
