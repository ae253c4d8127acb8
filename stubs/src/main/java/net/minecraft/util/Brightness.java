// Stand-in for Minecraft's net.minecraft.util.Brightness: only what this project uses (see README).
package net.minecraft.util;

/** A block-light and sky-light pair, each 0 to 15. */
public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
}
