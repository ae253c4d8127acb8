// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.AbstractStoveBlock: only what this project uses (see README).
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/** A stove: lit or not; while lit, the food on its top cooks. */
public abstract class AbstractStoveBlock extends BaseEntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    protected AbstractStoveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /** Whether a block stands on the stove's top, so nothing can be put on it. */
    public static boolean isStoveTopCovered(Level level, BlockPos pos, BlockState state) {
        return !level.getBlockState(pos.above()).isAir();
    }

    public void ignite(Entity by, Level level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state.setValue(LIT, true));
    }

    public void extinguish(Entity by, Level level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state.setValue(LIT, false));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AbstractStoveBlockEntity(pos, state) {};
    }

    /** Cooks the food on top while lit. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return state.getValue(LIT) ? (l, p, s, entity) -> ((AbstractStoveBlockEntity) entity).cook(l) : null;
    }
}
