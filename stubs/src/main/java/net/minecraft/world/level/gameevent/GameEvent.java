// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what this project uses (see README).
package net.minecraft.world.level.gameevent;

/** Something that happened in the world that listeners (sculk and the like) could hear; only a name here. */
public record GameEvent(String name) {
    public static final GameEvent BLOCK_CHANGE = new GameEvent("block_change");
    public static final GameEvent BLOCK_DESTROY = new GameEvent("block_destroy");
    public static final GameEvent BLOCK_PLACE = new GameEvent("block_place");
    public static final GameEvent FLUID_PICKUP = new GameEvent("fluid_pickup");
    public static final GameEvent SHEAR = new GameEvent("shear");
}
