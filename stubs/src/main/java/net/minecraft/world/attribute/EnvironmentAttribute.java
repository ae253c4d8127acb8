// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: only what this project uses (see README).
package net.minecraft.world.attribute;

import java.util.function.LongFunction;

/**
 * A value the environment has at a place and time. In the stand-in it depends only on the time of
 * day (0 to 23999 ticks).
 */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final LongFunction<T> byTimeOfDay;

    public EnvironmentAttribute(String name, LongFunction<T> byTimeOfDay) {
        this.name = name;
        this.byTimeOfDay = byTimeOfDay;
    }

    /** The value at this clock time; the time is taken within its day first. */
    public T valueAt(long clockTime) {
        return byTimeOfDay.apply(Math.floorMod(clockTime, 24000L));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "EnvironmentAttribute(" + name + ")";
    }
}
