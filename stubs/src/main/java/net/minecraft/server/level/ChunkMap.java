// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project uses (see README).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.List;

/** Which players see which chunks: a player sees the chunks within its view distance of its own. */
public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /**
     * The level's players that see the chunk; with {@code boundaryOnly}, only those for which the
     * chunk lies on the edge of their view.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> seeing = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = ChunkPos.containing(player.blockPosition());
            int distance = Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z()));
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) seeing.add(player);
        }
        return seeing;
    }
}
