// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: only what this project uses (see README).
package net.minecraft.server;

import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.LoggerFactory;

/** The registries a data reload replaces. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The loot tables of the current data, by key. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** The table with that key, or LootTable.EMPTY when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        /**
         * Replaces the tables with those of the packs ({@code data/<ns>/loot_table/<path>.json} as
         * {@code ns:path}); a file that cannot be read is skipped with a warning.
         */
        void reload(ResourceManager manager) {
            lootTables.clear();
            manager.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
                String path = file.getPath();
                Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("loot_table/".length(), path.length() - 5));
                try (Reader reader = resource.openAsReader()) {
                    lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), LootTable.read(JsonParser.parseReader(reader).getAsJsonObject()));
                } catch (Exception e) {
                    LoggerFactory.getLogger("loot_tables").warn("Skipping loot table {}: {}", id, e.toString());
                }
            });
        }
    }
}
