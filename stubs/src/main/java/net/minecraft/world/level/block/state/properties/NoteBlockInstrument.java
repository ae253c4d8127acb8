// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

/** The instrument a note block plays on top of this block. */
public enum NoteBlockInstrument {
    BASS
}
