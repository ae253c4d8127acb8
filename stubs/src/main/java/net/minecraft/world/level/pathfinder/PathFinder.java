// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/**
 * Finds a way to one of several targets. There is no real path finding: the way runs straight
 * to the nearest target within range and always gets there.
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** A straight path to the nearest target within {@code maxRange} blocks of the mob; null when none is. */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reachRange,
                         float maxVisitedNodesMultiplier) {
        BlockPos from = mob.blockPosition();
        BlockPos nearest = null;
        for (BlockPos target : targets) {
            if (target.distSqr(from) > (double) maxRange * maxRange) continue;
            if (nearest == null || target.distSqr(from) < nearest.distSqr(from)) nearest = target;
        }
        if (nearest == null) return null;
        nodeEvaluator.prepare(region, mob);
        try {
            List<Node> nodes = List.of(new Node(from.getX(), from.getY(), from.getZ()),
                new Node(nearest.getX(), nearest.getY(), nearest.getZ()));
            return new Path(nodes, nearest.immutable(), true);
        } finally {
            nodeEvaluator.done();
        }
    }
}
