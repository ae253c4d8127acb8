// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** One block position on a path. */
public class Node {
    public final int x;
    public final int y;
    public final int z;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof Node n && x == n.x && y == n.y && z == n.z; }

    @Override
    public int hashCode() { return asBlockPos().hashCode(); }
}
