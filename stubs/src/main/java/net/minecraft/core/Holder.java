// Stand-in for Minecraft's net.minecraft.core.Holder: only what this project uses (see README).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, and when it is registered, its key and its registry (for tags). */
public interface Holder<T> {
    T value();

    /** Whether the value is in the tag; a holder outside any registry is in no tag. */
    boolean is(TagKey<T> tag);

    /** Whether this is the registered value with that key. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    Optional<ResourceKey<T>> unwrapKey();

    /** A holder of a value that belongs to no registry. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value outside any registry. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) { return false; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** The holder of a registered value: its registry, its key and the value. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() { return value; }

        @Override
        public boolean is(TagKey<T> tag) { return registry.isInTag(tag, this); }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
