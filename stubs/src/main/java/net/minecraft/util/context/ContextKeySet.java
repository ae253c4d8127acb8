// Stand-in for Minecraft's net.minecraft.util.context.ContextKeySet: only what this project uses (see README).
package net.minecraft.util.context;

import java.util.LinkedHashSet;
import java.util.Set;

/** The parameters a context must have and the ones it may have. */
public final class ContextKeySet {
    private final Set<ContextKey<?>> required;
    private final Set<ContextKey<?>> allowed;

    private ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
        this.required = Set.copyOf(required);
        this.allowed = Set.copyOf(allowed);
    }

    public Set<ContextKey<?>> required() { return required; }

    public Set<ContextKey<?>> allowed() { return allowed; }

    public boolean isAllowed(ContextKey<?> key) { return allowed.contains(key); }

    public static final class Builder {
        private final Set<ContextKey<?>> required = new LinkedHashSet<>();
        private final Set<ContextKey<?>> allowed = new LinkedHashSet<>();

        public Builder required(ContextKey<?> key) {
            required.add(key);
            allowed.add(key);
            return this;
        }

        /**
         * A key named both required and optional is accepted here and stays required; Minecraft's
         * builder throws IllegalArgumentException when a key is added as both.
         */
        public Builder optional(ContextKey<?> key) {
            allowed.add(key);
            return this;
        }

        public ContextKeySet build() { return new ContextKeySet(required, allowed); }
    }
}
