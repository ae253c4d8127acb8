// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: only what this project uses (see README).
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

import java.util.HashMap;
import java.util.Map;

/** The registries a data reload replaces. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The loot tables of the current data, by key; a host puts them in. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** The table with that key, or LootTable.EMPTY when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key, table);
        }
    }
}
