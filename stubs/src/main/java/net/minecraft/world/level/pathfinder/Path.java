// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A walk: the nodes to pass, the target it was made for, and whether it gets there. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** Whether the path ends at the target (within reach), not short of it. */
    public boolean canReach() { return reached; }

    /** The last node, or null for a path without nodes. */
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public BlockPos getTarget() { return target; }

    /** A path with no nodes has nothing left to walk; a navigation drops its path once the mob is at the end. */
    public boolean isDone() { return nodes.isEmpty(); }
}
