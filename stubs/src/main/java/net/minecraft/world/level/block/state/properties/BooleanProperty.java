// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A property that is either false or true (false first, so it is the fallback default). */
public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(false, true);

    private BooleanProperty(String name) {
        super(name);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return VALUES;
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }
}
