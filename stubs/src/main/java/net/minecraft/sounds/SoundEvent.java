// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what this project uses (see README).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, named by id. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
