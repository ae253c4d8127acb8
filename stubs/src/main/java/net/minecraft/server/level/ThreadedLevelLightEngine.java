// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: only what this project uses (see README).
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

import java.util.concurrent.CompletableFuture;

/** A server level's light engine. Light in the plain world is never pending, so every wait is already over. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    /** A future that completes once the light of chunk x, z is up to date: at once, here. */
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }
}
