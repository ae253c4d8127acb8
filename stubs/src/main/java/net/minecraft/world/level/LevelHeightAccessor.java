// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what this project uses (see README).
package net.minecraft.world.level;

/** The height range of a world: blocks from {@code getMinY()} to {@code getMaxY()}, both included. */
public interface LevelHeightAccessor {
    int getMinY();

    int getMaxY();

    /** The index of the 16-block section at section height {@code sectionY}, counting from the bottom one. */
    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinY() >> 4);
    }
}
