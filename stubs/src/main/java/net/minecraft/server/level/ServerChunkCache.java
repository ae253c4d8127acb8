// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what this project uses (see README).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** A server level's chunks. The whole plain world is loaded, so every chunk is there. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /** The chunk at chunk coordinates x, z, without loading anything. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
