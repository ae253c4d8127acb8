// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what this project uses (see README).
package net.minecraft.world.level.block;

import java.util.Locale;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The vanilla blocks the project names, each made from its kind of block and registered under its
 * minecraft id when this class loads (see {@code Bootstrap}).
 */
public final class Blocks {
    /**
     * Air is a plain Block with no collision here; in Minecraft it is an AirBlock.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5f));
    public static final Block GRASS_BLOCK = register("grass_block", GrassBlock::new, BlockBehaviour.Properties.of().strength(0.6f));
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5f));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, wood(2.0f));
    public static final Block OAK_SAPLING = register("oak_sapling", p -> new SaplingBlock(TreeGrower.OAK, p), plant());
    /**
     * Water is a plain Block with no collision here, unlike Minecraft, where it is a LiquidBlock
     * holding a flowing fluid.
     */
    public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().noCollision());
    /**
     * Sand is a plain Block in this stub, so it never falls; in Minecraft it is a falling block.
     */
    public static final Block SAND = register("sand", Block::new, BlockBehaviour.Properties.of().strength(0.5f));
    /**
     * The log is a plain Block here, where Minecraft makes logs rotated pillar blocks with an
     * axis.
     */
    public static final Block OAK_LOG = register("oak_log", Block::new, wood(2.0f).ignitedByLava());
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, BlockBehaviour.Properties.of().strength(0.2f));
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of().strength(0.3f));
    public static final Block NOTE_BLOCK = register("note_block", Block::new, wood(0.8f).ignitedByLava());
    public static final Block WHITE_BED = register("white_bed", BedBlock::new, wood(0.2f));
    public static final Block SHORT_GRASS = register("short_grass", TallGrassBlock::new, plant());
    public static final Block FERN = register("fern", TallGrassBlock::new, plant());
    public static final Block POPPY = register("poppy", FlowerBlock::new, plant());
    public static final Block OAK_STAIRS = register("oak_stairs", StairBlock::new, wood(2.0f));
    public static final Block CHEST = register("chest", ChestBlock::new, wood(2.5f));
    /** A chest like any other to the jobs that store in one. */
    public static final Block TRAPPED_CHEST = register("trapped_chest", ChestBlock::new, wood(2.5f));
    public static final Block WHEAT = register("wheat", CropBlock::new, plant());
    public static final Block FARMLAND = register("farmland", FarmlandBlock::new, BlockBehaviour.Properties.of().strength(0.6f));
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final Block CACTUS = register("cactus", CactusBlock::new, BlockBehaviour.Properties.of().strength(0.4f));
    public static final Block SUGAR_CANE = register("sugar_cane", SugarCaneBlock::new, plant());
    public static final Block JUKEBOX = register("jukebox", JukeboxBlock::new, wood(2.0f));
    public static final Block PUMPKIN = register("pumpkin", Block::new, wood(1.0f));
    public static final Block CAKE = register("cake", CakeBlock::new, BlockBehaviour.Properties.of().strength(0.5f));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", TrapDoorBlock::new, wood(3.0f));
    public static final Block MELON = register("melon", Block::new, wood(1.0f));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", StemBlock::new, plant());
    public static final Block MELON_STEM = register("melon_stem", StemBlock::new, plant());
    /** A grown stem, turned to its fruit: it no longer grows. */
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", Block::new, plant());
    /**
     * Both attached stems are plain Blocks here, unlike Minecraft's AttachedStemBlock, which
     * points at its fruit.
     */
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", Block::new, plant());
    public static final Block CAULDRON = register("cauldron", Block::new, BlockBehaviour.Properties.of().strength(2.0f));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new, BlockBehaviour.Properties.of().strength(0.3f));
    public static final Block CARROTS = register("carrots", CropBlock::new, plant());
    public static final Block POTATOES = register("potatoes", CropBlock::new, plant());
    public static final Block OAK_SLAB = register("oak_slab", SlabBlock::new, wood(2.0f));
    public static final Block BEETROOTS = register("beetroots", BeetrootBlock::new, plant());
    public static final Block DIRT_PATH = register("dirt_path", Block::new, BlockBehaviour.Properties.of().strength(0.65f));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", BambooSaplingBlock::new, BlockBehaviour.Properties.of().strength(1.0f).noCollision());
    public static final Block BAMBOO = register("bamboo", BambooStalkBlock::new, BlockBehaviour.Properties.of().strength(1.0f));
    public static final Block LOOM = register("loom", Block::new, wood(2.5f));
    public static final Block BARREL = register("barrel", BarrelBlock::new, wood(2.5f));
    public static final Block SMOKER = register("smoker", SmokerBlock::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final Block BLAST_FURNACE = register("blast_furnace", BlastFurnaceBlock::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, wood(2.5f));
    public static final Block FLETCHING_TABLE = register("fletching_table", Block::new, wood(2.5f));
    public static final Block GRINDSTONE = register("grindstone", Block::new, BlockBehaviour.Properties.of().strength(2.0f));
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, wood(2.5f));
    public static final Block STONECUTTER = register("stonecutter", Block::new, BlockBehaviour.Properties.of().strength(3.5f));
    public static final Block BELL = register("bell", Block::new, BlockBehaviour.Properties.of().strength(5.0f));
    public static final Block LECTERN = register("lectern", LecternBlock::new, wood(2.5f).ignitedByLava());
    public static final Block BREWING_STAND = register("brewing_stand", BrewingStandBlock::new, BlockBehaviour.Properties.of().strength(0.5f));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new, wood(2.0f));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", SweetBerryBushBlock::new, plant());
    public static final Block COMPOSTER = register("composter", ComposterBlock::new, wood(0.6f));
    public static final Block BEEHIVE = register("beehive", BeehiveBlock::new, wood(0.6f));
    public static final Block CANDLE = register("candle", CandleBlock::new, BlockBehaviour.Properties.of().strength(0.1f));
    public static final Block TALL_GRASS = register("tall_grass", DoublePlantBlock::new, plant());
    public static final Block LARGE_FERN = register("large_fern", DoublePlantBlock::new, plant());
    public static final Block OAK_SHELF = register("oak_shelf", ShelfBlock::new, wood(2.0f));

    static {
        // The wool carpet of every colour.
        for (DyeColor colour : DyeColor.values()) {
            // Each carpet is a colourless CarpetBlock with no field of its own, where Minecraft
            // keeps a constant per colour built as a WoolCarpetBlock with its DyeColor.
            register(colour.name().toLowerCase(Locale.ROOT) + "_carpet", CarpetBlock::new, BlockBehaviour.Properties.of().strength(0.1f));
        }
    }

    private Blocks() {
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    /** A wooden block of that strength. */
    private static BlockBehaviour.Properties wood(float strength) {
        return BlockBehaviour.Properties.of().strength(strength).sound(SoundType.WOOD);
    }

    /** A plant: it breaks at once and does not stop entities. */
    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().noCollision();
    }
}
