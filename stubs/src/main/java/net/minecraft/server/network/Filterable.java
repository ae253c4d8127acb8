// Stand-in for Minecraft's net.minecraft.server.network.Filterable: only what this project uses (see README).
package net.minecraft.server.network;

import java.util.Optional;

/** A text a player wrote, and the chat-filtered version of it if one was made. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    /** The value as is, with no filtered version. */
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    /** The filtered value if there is one, else the raw one. */
    public T get(boolean filteredWanted) {
        return filteredWanted ? filtered.orElse(raw) : raw;
    }
}
