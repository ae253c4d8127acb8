// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what this project uses (see README).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Walks a mob to a target. There is no real path finding: a path runs straight from the mob to
 * the target and always reaches it, and {@link #tick} puts the mob at the path's end.
 */
public class PathNavigation {
    protected final Mob mob;
    private final NodeEvaluator nodeEvaluator = new WalkNodeEvaluator();
    private Path path;
    private BlockPos targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** A straight path from the mob to {@code target}. */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos from = mob.blockPosition();
        List<Node> nodes = List.of(new Node(from.getX(), from.getY(), from.getZ()),
            new Node(target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, target.immutable(), true);
    }

    public Path createPath(BlockPos target, int regionOffset, int accuracy) {
        return createPath(target, accuracy);
    }

    /** A straight path to the nearest of {@code targets}; null when there are none. */
    public Path createPath(Set<BlockPos> targets, int accuracy) {
        BlockPos from = mob.blockPosition();
        BlockPos nearest = null;
        for (BlockPos target : targets) {
            if (nearest == null || target.distSqr(from) < nearest.distSqr(from)) {
                nearest = target;
            }
        }
        return nearest == null ? null : createPath(nearest, accuracy);
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), accuracy), speed);
    }

    /** Follows {@code path}; false (and no path) when it is null. */
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.targetPos = path == null ? null : path.getTarget();
        this.speedModifier = speed;
        return path != null;
    }

    public boolean moveTo(Path path, float speed) {
        return moveTo(path, (double) speed);
    }

    /** Puts the mob at the end of its path and finishes the walk. */
    public void tick() {
        if (isDone()) {
            return;
        }
        BlockPos end = path.getEndNode().asBlockPos();
        mob.setPos(end.getX() + 0.5, end.getY(), end.getZ() + 0.5);
        path = null;
    }

    public void stop() {
        path = null;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public Path getPath() {
        return path;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public void setSpeedModifier(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }
}
