// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModBlocks: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.CabinetBlock;
import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.FeastBlock;
import vectorwing.farmersdelight.common.block.SkilletBlock;
import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;

/** Farmer's Delight's blocks, registered in {@link BuiltInRegistries#BLOCK} when this class loads. */
public final class ModBlocks {
    public static final Supplier<Block> OAK_CABINET = block("oak_cabinet", CabinetBlock::new);
    public static final Supplier<Block> STOVE = block("stove", properties -> new AbstractStoveBlock(properties) {});
    public static final Supplier<Block> COOKING_POT = block("cooking_pot", CookingPotBlock::new);
    public static final Supplier<Block> SKILLET = block("skillet", SkilletBlock::new);
    public static final Supplier<Block> CUTTING_BOARD = block("cutting_board", properties -> new BaseEntityBlock(properties) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new CuttingBoardBlockEntity(pos, state);
        }
    });
    /** A feast served as bowls of vegetable soup. */
    public static final Supplier<Block> STUFFED_PUMPKIN_BLOCK =
        block("stuffed_pumpkin_block", properties -> new FeastBlock(properties, () -> ModItems.VEGETABLE_SOUP.get()));

    /** The rice plant at the bottom, standing in water; the panicles grow on top of it. */
    public static final Supplier<Block> RICE_CROP = block("rice", CropBlock::new);
    public static final Supplier<Block> RICE_CROP_PANICLES = block("rice_panicles", CropBlock::new);

    private ModBlocks() {}

    /** Loads the class, so its blocks are registered before anyone scans the registry. */
    public static void touch() {}

    private static Supplier<Block> block(String path, Function<BlockBehaviour.Properties, Block> make) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(FarmersDelight.MODID, path));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(BlockBehaviour.Properties.of().setId(key)));
        return () -> block;
    }
}
