// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: only what this project uses (see README).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PathPackResources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The files of a list of packs; a later pack's file replaces an earlier one with the same id. */
public class MultiPackResourceManager implements ResourceManager {
    private final List<PathPackResources> packs;

    public MultiPackResourceManager(List<PathPackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> result = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> result.put(id, stack.get(stack.size() - 1)));
        return result;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> result = new LinkedHashMap<>();
        for (PathPackResources pack : packs) {
            pack.listResources(path, (id, stream) -> {
                if (filter.test(id)) result.computeIfAbsent(id, i -> new ArrayList<>()).add(new Resource(pack.packId(), stream));
            });
        }
        return result;
    }
}
