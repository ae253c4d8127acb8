// Stand-in for Minecraft's net.minecraft.util.Mth: only what this project uses (see README).
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {}

    public static int floor(double value) { return (int) Math.floor(value); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return Math.min(Math.max(value, min), max); }

    /** {@code a} at delta 0, {@code b} at delta 1, on the line between. */
    public static float lerp(float delta, float a, float b) { return a + delta * (b - a); }

    /** A random int from {@code min} to {@code max}, both included; {@code min} when max is not above it. */
    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : min + random.nextInt(max - min + 1);
    }

    public static float sqrt(float value) { return (float) Math.sqrt(value); }
}
