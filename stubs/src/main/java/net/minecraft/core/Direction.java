// Stand-in for Minecraft's net.minecraft.core.Direction: only what this project uses (see README).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The six block faces. Horizontal ones carry a 2D index: south 0, west 1, north 2, east 3. */
public enum Direction {
    DOWN(-1, 0, -1, 0),
    UP(-1, 0, 1, 0),
    NORTH(2, 0, 0, -1),
    SOUTH(0, 0, 0, 1),
    WEST(1, -1, 0, 0),
    EAST(3, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data2d;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data2d, int stepX, int stepY, int stepZ) {
        this.data2d = data2d;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    /** The unit step of this face as a vector. */
    public Vec3i getUnitVec3i() { return new Vec3i(stepX, stepY, stepZ); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turned a quarter clockwise seen from above: north, east, south, west. Vertical faces throw. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise turn of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("No counter-clockwise turn of " + this);
        };
    }

    /** South 0, west 1, north 2, east 3; vertical faces -1. */
    public int get2DDataValue() { return data2d; }

    /** The yaw facing this way: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (data2d & 3) * 90.0f; }

    public static Direction from2DDataValue(int value) {
        return BY_2D[Math.floorMod(value, 4)];
    }

    /** The horizontal face nearest to the yaw. */
    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    /** The face whose step points most along (x, y, z); north when the vector is zero. */
    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        /** The coordinate of this axis. */
        public double choose(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }

    /** The horizontal faces (north, east, south, west) or the vertical ones (up, down). */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.copyOf(Arrays.asList(faces));
        }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
