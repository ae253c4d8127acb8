// Stand-in for Minecraft's net.minecraft.world.level.block.LevelEvent: only what this project uses (see README).
package net.minecraft.world.level.block;

/** Ids of level events (sounds and particles a level announces at a position). */
public final class LevelEvent {
    public static final int SOUND_EXTINGUISH_FIRE = 1009;
    public static final int COMPOSTER_FILL = 1500;
    public static final int PARTICLES_AND_SOUND_PLANT_GROWTH = 1505;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
