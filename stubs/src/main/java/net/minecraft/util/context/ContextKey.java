// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: only what this project uses (see README).
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** The name of one typed parameter in a context, such as a loot context. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    public Identifier name() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
