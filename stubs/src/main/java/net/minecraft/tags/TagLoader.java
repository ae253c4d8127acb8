// Stand-in for Minecraft's net.minecraft.tags.TagLoader: only what this project uses (see README).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Binds a registry's tags from data-pack tag files ({@code data/<ns>/tags/<registry>/<path>.json}).
 * Each file has {@code "values"}: ids, {@code "#ns:tag"} references, or objects with {@code "id"}
 * and {@code "required"}. Files for one tag are read in pack order; {@code "replace": true} drops
 * what earlier files listed. Unknown ids and tags are skipped.
 */
public final class TagLoader {
    private TagLoader() {}

    /** Binds the registry's tags from the tag files of the packs, each pack's file of a tag in pack order. */
    public static <T> void load(ResourceManager manager, Registry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<JsonObject>> filesByTag = new LinkedHashMap<>();
        manager.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            List<JsonObject> files = filesByTag.computeIfAbsent(tag, t -> new ArrayList<>());
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    files.add(JsonParser.parseReader(reader).getAsJsonObject());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        bind(registry, filesByTag);
    }

    /** Replaces every tag of {@code registry} with the ones the files describe, keyed by tag id. */
    public static <T> void bind(Registry<T> registry, Map<Identifier, List<JsonObject>> filesByTag) {
        Map<Identifier, List<String>> entries = new LinkedHashMap<>();
        filesByTag.forEach((tag, files) -> {
            List<String> values = new ArrayList<>();
            for (JsonObject file : files) {
                if (file.has("replace") && file.get("replace").getAsBoolean()) values.clear();
                if (!file.has("values")) continue;
                for (JsonElement value : file.getAsJsonArray("values")) {
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            }
            entries.put(tag, values);
        });
        registry.resetTags();
        Map<Identifier, Set<T>> resolved = new LinkedHashMap<>();
        for (Identifier tag : entries.keySet()) {
            Set<T> members = resolve(registry, tag, entries, resolved, new HashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), members);
        }
    }

    private static <T> Set<T> resolve(Registry<T> registry, Identifier tag, Map<Identifier, List<String>> entries,
                                      Map<Identifier, Set<T>> resolved, Set<Identifier> visiting) {
        Set<T> done = resolved.get(tag);
        if (done != null) return done;
        Set<T> members = new LinkedHashSet<>();
        List<String> values = entries.get(tag);
        // An unknown tag, or one that refers back to itself, adds nothing.
        if (values == null || !visiting.add(tag)) return members;
        for (String value : values) {
            if (value.startsWith("#")) {
                Identifier inner = Identifier.tryParse(value.substring(1));
                if (inner != null) members.addAll(resolve(registry, inner, entries, resolved, visiting));
            } else {
                Identifier id = Identifier.tryParse(value);
                if (id != null && registry.containsKey(id)) members.add(registry.getValue(id));
            }
        }
        visiting.remove(tag);
        resolved.put(tag, members);
        return members;
    }
}
