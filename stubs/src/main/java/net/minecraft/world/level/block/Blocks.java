// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what this project uses (see README).
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the project names, each made and registered under its minecraft id when this class loads. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, BlockBehaviour.Properties.of().strength(0.6f));
    public static final Block OAK_LOG = register("oak_log", Block::new,
        BlockBehaviour.Properties.of().strength(2.0f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block NOTE_BLOCK = register("note_block", Block::new,
        BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block JUKEBOX = register("jukebox", JukeboxBlock::new,
        BlockBehaviour.Properties.of().strength(2.0f).sound(SoundType.WOOD));
    public static final Block LECTERN = register("lectern", LecternBlock::new,
        BlockBehaviour.Properties.of().strength(2.5f).sound(SoundType.WOOD).ignitedByLava());
    public static final Block BELL = register("bell", Block::new, BlockBehaviour.Properties.of().strength(5.0f));

    private Blocks() {
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
