// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only what this project uses (see README).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.LoggerFactory;

import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The advancements of the current data, by id: loaded from the packs' {@code advancement} folders, or added by a host. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** The advancement with that id, or null when it is not loaded. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public void add(Identifier id, AdvancementHolder advancement) {
        advancements.put(id, advancement);
    }

    /**
     * Replaces the advancements with those of the packs ({@code data/<ns>/advancement/<path>.json}
     * as {@code ns:path}) whose {@code fabric:load_conditions} pass; a file that cannot be read is
     * skipped with a warning.
     */
    public void reload(ResourceManager manager) {
        advancements.clear();
        manager.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("advancement/".length(), path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonElement conditions = json.get("fabric:load_conditions");
                if (conditions == null || ResourceCondition.CONDITION_CODEC.parse(JsonOps.INSTANCE, conditions)
                        .getOrThrow().test(null)) {
                    add(id, new AdvancementHolder(id));
                }
            } catch (Exception e) {
                LoggerFactory.getLogger("advancements").warn("Skipping advancement {}: {}", file, e.toString());
            }
        });
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
