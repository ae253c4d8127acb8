// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.v1.ResourceLoader: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.v1;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reload listeners registered per pack type, and the built-in packs mods ship. A host reads
 * them back ({@link #getReloadListeners()}, {@link #getBuiltinPacks()}) to run reloads.
 */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    /** Adds a listener under its id; the same listener again is kept once, another one under a taken id is an error. */
    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        PreparableReloadListener present = listeners.get(id);
        if (present == listener) return;
        if (present != null) throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        listeners.put(id, listener);
    }

    /** The listeners in registration order. */
    public synchronized Map<Identifier, PreparableReloadListener> getReloadListeners() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(listeners));
    }

    /** Records a pack the mod ships, to be offered with the given activation; false if the id is taken. */
    public static synchronized boolean registerBuiltinPack(Identifier id, ModContainer container, PackActivationType activationType) {
        for (BuiltinPack pack : BUILTIN_PACKS) {
            if (pack.id().equals(id)) return false;
        }
        BUILTIN_PACKS.add(new BuiltinPack(id, container, activationType));
        return true;
    }

    public static synchronized List<BuiltinPack> getBuiltinPacks() {
        return List.copyOf(BUILTIN_PACKS);
    }

    /** A built-in pack as registered. */
    public record BuiltinPack(Identifier id, ModContainer container, PackActivationType activationType) {
    }
}
