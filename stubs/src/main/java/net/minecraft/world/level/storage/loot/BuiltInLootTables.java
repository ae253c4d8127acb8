// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: only what this project uses (see README).
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of vanilla loot tables. */
public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    public static final ResourceKey<LootTable> FISHING = key("gameplay/fishing");
    public static final ResourceKey<LootTable> FISHING_FISH = key("gameplay/fishing/fish");
    public static final ResourceKey<LootTable> FISHING_JUNK = key("gameplay/fishing/junk");

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
