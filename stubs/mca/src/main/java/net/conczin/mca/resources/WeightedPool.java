// Stand-in for MCA's net.conczin.mca.resources.WeightedPool: only what this project uses (see README).
package net.conczin.mca.resources;

import java.util.ArrayList;
import java.util.List;

/** Values with weights to draw from. */
public class WeightedPool<T> {
    private final List<Entry<T>> entries = new ArrayList<>();

    public List<Entry<T>> getEntries() {
        return entries;
    }

    public void add(T value, float weight) {
        entries.add(new Entry<>(value, weight));
    }

    /** A value drawn by weight with {@code roll} in [0, 1); null for an empty pool. */
    public T pick(double roll) {
        double total = entries.stream().mapToDouble(Entry::weight).sum();
        double left = roll * total;
        for (Entry<T> entry : entries) {
            left -= entry.weight();
            if (left < 0) return entry.value();
        }
        return entries.isEmpty() ? null : entries.get(entries.size() - 1).value();
    }

    public record Entry<T>(T value, float weight) {
    }
}
