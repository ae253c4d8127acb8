// Stand-in for Minecraft's net.minecraft.world.item.JukeboxSongPlayer: only what this project uses (see README).
package net.minecraft.world.item;

/** Whether a jukebox's song is playing, and for how many more ticks. */
public class JukeboxSongPlayer {
    private int ticksLeft;

    /** Starts a song that lasts {@code lengthInTicks}. */
    public void play(int lengthInTicks) {
        ticksLeft = Math.max(0, lengthInTicks);
    }

    public void stop() {
        ticksLeft = 0;
    }

    /** One tick of play; the song ends when its length has passed. */
    public void tick() {
        if (ticksLeft > 0) ticksLeft--;
    }

    public boolean isPlaying() { return ticksLeft > 0; }
}
