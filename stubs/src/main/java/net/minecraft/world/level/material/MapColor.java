// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what this project uses (see README).
package net.minecraft.world.level.material;

/** The colour a block shows on maps; only its name here, since nothing draws maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor("none");
    public static final MapColor WOOD = new MapColor("wood");

    private final String name;

    private MapColor(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
