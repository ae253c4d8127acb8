// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: only what this project uses (see README).
package net.minecraft.world.item;

/** The sixteen dye colours, each with an RGB value used to tint dyed items. */
public enum DyeColor {
    WHITE(0xF0F0F0),
    ORANGE(0xF08020),
    MAGENTA(0xC050C0),
    LIGHT_BLUE(0x60A0E0),
    YELLOW(0xF0E030),
    LIME(0x80D020),
    PINK(0xF0A0C0),
    GRAY(0x505050),
    LIGHT_GRAY(0xA0A0A0),
    CYAN(0x20A0A0),
    PURPLE(0x8030B0),
    BLUE(0x3040B0),
    BROWN(0x805030),
    GREEN(0x507020),
    RED(0xB03030),
    BLACK(0x202020);

    private final int rgb;

    DyeColor(int rgb) {
        this.rgb = rgb;
    }

    /** The colour as 0xRRGGBB. */
    public int getTextureDiffuseColor() { return rgb; }
}
