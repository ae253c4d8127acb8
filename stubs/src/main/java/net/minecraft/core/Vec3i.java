// Stand-in for Minecraft's net.minecraft.core.Vec3i: only what this project uses (see README).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Three integer coordinates; equal when the coordinates are. */
public class Vec3i implements Comparable<Vec3i> {
    // Not final: BlockPos.MutableBlockPos moves them.
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }

    protected Vec3i setY(int y) { this.y = y; return this; }

    protected Vec3i setZ(int z) { this.z = z; return this; }

    /** Squared straight-line distance between the two points. */
    public double distSqr(Vec3i other) {
        double dx = x - other.getX();
        double dy = y - other.getY();
        double dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether the straight-line distance is strictly less than {@code distance}. */
    public boolean closerThan(Vec3i other, double distance) {
        return distSqr(other) < distance * distance;
    }

    public int distManhattan(Vec3i other) {
        return Math.abs(x - other.getX()) + Math.abs(y - other.getY()) + Math.abs(z - other.getZ());
    }

    /** Squared distance from the centre of this block to {@code pos}. */
    public double distToCenterSqr(Vec3 pos) {
        return distToCenterSqr(pos.x, pos.y, pos.z);
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px;
        double dy = y + 0.5 - py;
        double dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether {@code pos} is strictly closer than {@code distance} to the centre of this block. */
    public boolean closerToCenterThan(Vec3 pos, double distance) {
        return distToCenterSqr(pos) < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    /** Lower y first, then lower z, then lower x. */
    @Override
    public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
