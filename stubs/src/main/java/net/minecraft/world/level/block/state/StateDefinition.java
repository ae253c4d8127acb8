// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only what this project uses (see README).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The properties an owner (a block) has, by name in the order they were added, and every state
 * the owner can be in: one per combination of property values, the first values first.
 */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties,
                            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties.values()) {
            List<Map<Property<?>, Comparable<?>>> longer = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> shorter : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(shorter);
                    values.put(property, value);
                    longer.add(values);
                }
            }
            combinations = longer;
        }
        List<S> made = new ArrayList<>(combinations.size());
        for (Map<Property<?>, Comparable<?>> values : combinations) made.add(factory.apply(owner, values));
        this.states = Collections.unmodifiableList(made);
    }

    public O getOwner() {
        return owner;
    }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    /** Every state, the one with each property at its first value first. */
    public List<S> getPossibleStates() {
        return states;
    }

    /** Collects a block's properties while the block is built. */
    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException("Property " + property.getName() + " added twice to " + owner);
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        /** The definition, its states made by {@code factory} from the owner and their values. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
