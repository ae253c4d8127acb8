// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what this project uses (see README).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The name of a tag in one registry. Members are bound to the registry, not to the key. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
