// Stand-in for Minecraft's net.minecraft.core.Registry: only what this project uses (see README).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Values by id, in registration order, with tags bound later from data.
 * {@link MappedRegistry} is the plain implementation.
 */
public interface Registry<T> extends Iterable<T> {
    /** The key naming this registry. */
    ResourceKey<? extends Registry<T>> key();

    /** Adds {@code value} under {@code key}; an id can be registered once. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    /** The value with that id; for an unknown id null, or the default value of a defaulted registry. */
    T getValue(Identifier id);

    /** The id of a registered value; for an unknown one null, or the default id of a defaulted registry. */
    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    Optional<Holder<T>> get(Identifier id);

    /** The holder registered under the key; throws when there is none. */
    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    /** The holder of a registered value, which knows the value's tags; a direct holder otherwise. */
    Holder<T> wrapAsHolder(T value);

    /** The tag's members in the order the tag lists them; empty for an unknown tag. */
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    /** Sets the members of a tag, replacing what it held; values not in this registry are skipped. */
    void bindTag(TagKey<T> tag, Collection<T> values);

    /** Forgets every tag, as before a data reload. */
    void resetTags();

    /** Writes a value as its id string and reads it back from one. */
    Codec<T> byNameCodec();
}
