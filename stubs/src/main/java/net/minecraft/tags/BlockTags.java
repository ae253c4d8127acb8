// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what this project uses (see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tag keys in the minecraft namespace; their members come from data. */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> BEEHIVES = create("beehives");
    public static final TagKey<Block> CAMPFIRES = create("campfires");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
