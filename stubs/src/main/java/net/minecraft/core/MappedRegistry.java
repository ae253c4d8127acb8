// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: only what this project uses (see README).
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** The plain registry: maps from id to holder and from value to holder, and tag member lists. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    /** The id whose value unknown ids read as, or null for a registry without a default. */
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<Holder.Reference<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A defaulted registry: unknown ids read as the value registered under {@code defaultId}. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Minecraft's register throws once the registry is frozen; this stub has no frozen state, so
     * values can be registered at any time.
     */
    @Override
    public Holder.Reference<T> register(ResourceKey<T> valueKey, T value) {
        if (!valueKey.registry().equals(key.identifier())) {
            throw new IllegalArgumentException(valueKey + " does not belong to " + key.identifier());
        }
        if (byId.containsKey(valueKey.identifier())) {
            throw new IllegalStateException("Already registered: " + valueKey);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice, now as " + valueKey);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, valueKey, value);
        byId.put(valueKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    private Holder.Reference<T> defaultHolder() {
        return defaultId == null ? null : byId.get(defaultId);
    }

    /**
     * With defaultId set, null or unknown ids give the default value, which in Minecraft is the
     * behaviour of DefaultedMappedRegistry; there, a plain MappedRegistry has no default and gives
     * null.
     */
    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null) holder = defaultHolder();
        return holder == null ? null : holder.value();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder != null) return holder.key().identifier();
        return defaultId;
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    @Override
    public Optional<Holder<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> valueKey) {
        Holder.Reference<T> holder = byId.get(valueKey.identifier());
        if (holder == null) throw new IllegalStateException("Missing key in " + key.identifier() + ": " + valueKey);
        return holder;
    }

    @Override
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        Set<Holder.Reference<T>> members = tags.get(tag);
        return members == null ? List.of() : List.<Holder<T>>copyOf(members);
    }

    /** Whether the holder is a member of the tag. */
    boolean isInTag(TagKey<T> tag, Holder.Reference<T> holder) {
        Set<Holder.Reference<T>> members = tags.get(tag);
        return members != null && members.contains(holder);
    }

    @Override
    public void bindTag(TagKey<T> tag, Collection<T> values) {
        Set<Holder.Reference<T>> members = new LinkedHashSet<>();
        for (T value : values) {
            Holder.Reference<T> holder = byValue.get(value);
            if (holder != null) members.add(holder);
        }
        tags.put(tag, members);
    }

    @Override
    public void resetTags() { tags.clear(); }

    @Override
    public Codec<T> byNameCodec() {
        return new Codec<>() {
            @Override
            public DataResult<T> decode(JsonElement json) {
                if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
                    return DataResult.error(() -> "Not an id string: " + json);
                }
                Identifier id = Identifier.tryParse(json.getAsString());
                if (id == null || !byId.containsKey(id)) {
                    return DataResult.error(() -> "Unknown id in " + key.identifier() + ": " + json.getAsString());
                }
                return DataResult.success(byId.get(id).value());
            }

            @Override
            public DataResult<JsonElement> encode(T value) {
                Holder.Reference<T> holder = byValue.get(value);
                if (holder == null) return DataResult.error(() -> "Unregistered value in " + key.identifier() + ": " + value);
                return DataResult.success(new JsonPrimitive(holder.key().identifier().toString()));
            }
        };
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>(byId.size());
        for (Holder.Reference<T> holder : byId.values()) values.add(holder.value());
        return values.iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
