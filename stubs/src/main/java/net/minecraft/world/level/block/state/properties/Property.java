// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed list of values; each value has a string name. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Every value the property can take, in order; the first is the fallback default. */
    public abstract List<T> getPossibleValues();

    /** The string name of one of this property's values. */
    public abstract String getName(T value);

    /** The value whose name is {@code name}, or empty when the property has no such value. */
    public Optional<T> getValue(String name) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(name)) return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name + getPossibleValues();
    }
}
