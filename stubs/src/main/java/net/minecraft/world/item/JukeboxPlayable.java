// Stand-in for Minecraft's net.minecraft.world.item.JukeboxPlayable: only what this project uses (see README).
package net.minecraft.world.item;

/** The item component of a record: how long its song plays, in ticks. */
public record JukeboxPlayable(int lengthInTicks) {
}
