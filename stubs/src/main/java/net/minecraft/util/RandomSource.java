// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what this project uses (see README).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; {@link #create} gives one backed by java.util.Random. */
public interface RandomSource {
    int nextInt();

    /** From 0 (included) to {@code bound} (excluded). */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    /** From 0 (included) to 1 (excluded). */
    float nextFloat();

    double nextDouble();

    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() { return random.nextInt(); }

            @Override
            public int nextInt(int bound) { return random.nextInt(bound); }

            @Override
            public long nextLong() { return random.nextLong(); }

            @Override
            public boolean nextBoolean() { return random.nextBoolean(); }

            @Override
            public float nextFloat() { return random.nextFloat(); }

            @Override
            public double nextDouble() { return random.nextDouble(); }
        };
    }
}
