// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: only what this project uses (see README).
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * A level's environment attributes: each one's value at the level's current clock time, unless a
 * host has pinned it with {@link #set}. Positions do not matter in the stand-in.
 */
public class EnvironmentAttributeSystem {
    private final LongSupplier clockTime;
    private final Map<EnvironmentAttribute<?>, Object> pinned = new HashMap<>();

    /** @param clockTime the level's clock (the time of day, in ticks). */
    public EnvironmentAttributeSystem(LongSupplier clockTime) {
        this.clockTime = clockTime;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos) {
        if (pinned.containsKey(attribute)) return (T) pinned.get(attribute);
        return attribute.valueAt(clockTime.getAsLong());
    }

    /** Pins the attribute to a value whatever the time; null unpins it. */
    public <T> void set(EnvironmentAttribute<T> attribute, T value) {
        if (value == null) pinned.remove(attribute);
        else pinned.put(attribute, value);
    }
}
