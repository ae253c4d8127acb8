// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only what this project uses (see README).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The advancements of the current data, by id; a host adds them. */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** The advancement with that id, or null when it is not loaded. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public void add(Identifier id, AdvancementHolder advancement) {
        advancements.put(id, advancement);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
