// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SectionStorage: only what this project uses (see README).
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.level.LevelHeightAccessor;

/** Data kept per chunk section; the stand-in only holds the level it belongs to. */
public class SectionStorage<R, P> {
    /** The level whose sections these are; read by the mod through a mixin accessor. */
    protected LevelHeightAccessor levelHeightAccessor;

    public SectionStorage() {}

    public SectionStorage(LevelHeightAccessor levelHeightAccessor) {
        this.levelHeightAccessor = levelHeightAccessor;
    }
}
