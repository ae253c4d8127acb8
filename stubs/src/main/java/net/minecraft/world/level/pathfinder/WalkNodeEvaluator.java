// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * Node types for walking mobs: open space over solid ground is WALKABLE, and WATER_BORDER when
 * water lies next to it.
 */
public class WalkNodeEvaluator extends NodeEvaluator {
    public WalkNodeEvaluator() {}

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context, x, y, z);
    }

    /** The node type at {@code pos} for {@code mob} walking in its own level. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return getPathTypeStatic(new PathfindingContext(mob.level(), mob), pos.getX(), pos.getY(), pos.getZ());
    }

    private static PathType getPathTypeStatic(PathfindingContext context, int x, int y, int z) {
        PathType type = context.getPathTypeFromState(x, y, z);
        if (type == PathType.OPEN && y > context.level().getMinY()
            && context.getPathTypeFromState(x, y - 1, z) == PathType.BLOCKED) {
            return checkNeighbourBlocks(context, x, y, z, PathType.WALKABLE);
        }
        return type;
    }

    /** WATER_BORDER when water lies in a block around the node (one up or down included), else {@code type}. */
    public static PathType checkNeighbourBlocks(PathfindingContext context, int x, int y, int z, PathType type) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    if (context.getPathTypeFromState(x + dx, y + dy, z + dz) == PathType.WATER) return PathType.WATER_BORDER;
                }
            }
        }
        return type;
    }
}
