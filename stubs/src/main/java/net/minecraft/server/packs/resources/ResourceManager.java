// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project uses (see README).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The files of the active packs, as the host provides them. */
public interface ResourceManager {
    /**
     * Every file under the folder {@code path} (in any namespace) whose id passes the filter. The
     * ids are the full file ids, e.g. {@code vaw:vaw/crop/wheat.json} for path {@code vaw/crop}.
     */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** As {@link #listResources}, with every pack's copy of each file, in pack order; one copy where there is one pack. */
    default Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> stacks = new java.util.LinkedHashMap<>();
        listResources(path, filter).forEach((id, resource) -> stacks.put(id, List.of(resource)));
        return stacks;
    }
}
