// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what this project uses (see README).
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    BLOCKS,
    NEUTRAL
}
