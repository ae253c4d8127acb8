// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A property over the whole numbers from min to max. */
public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    private IntegerProperty(String name, int min, int max) {
        super(name);
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) list.add(i);
        this.values = Collections.unmodifiableList(list);
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(Integer value) {
        return value.toString();
    }
}
