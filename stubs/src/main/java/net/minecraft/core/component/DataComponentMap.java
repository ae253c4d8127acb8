// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: only what this project uses (see README).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A fixed set of component values, by type. */
public interface DataComponentMap extends DataComponentGetter {
    Set<DataComponentType<?>> keySet();

    static Builder builder() { return new Builder(); }

    /** Collects values; setting null removes one. */
    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() { return new Simple(new LinkedHashMap<>(values)); }
    }

    /** The plain map behind {@link Builder#build()}. */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> values;

        Simple(Map<DataComponentType<?>, Object> values) {
            this.values = values;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

        @Override
        public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(values.keySet()); }

        @Override
        public boolean equals(Object o) { return o instanceof Simple s && values.equals(s.values); }

        @Override
        public int hashCode() { return values.hashCode(); }

        @Override
        public String toString() { return values.toString(); }
    }
}
