// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.PieBlock: only what this project uses (see README).
package vectorwing.farmersdelight.common.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A placed pie, eaten slice by slice (bites 0 to 3). */
public class PieBlock extends Block {
    public static final IntegerProperty BITES = IntegerProperty.create("bites", 0, 3);

    private final Supplier<Item> slice;

    public PieBlock(BlockBehaviour.Properties properties, Supplier<Item> slice) {
        super(properties);
        this.slice = slice;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BITES);
    }

    /** Stands only on a block whose top is sturdy. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return Block.canSupportRigidBlock(level, pos.below());
    }

    public ItemStack getPieSliceItem() {
        return new ItemStack(slice.get());
    }
}
