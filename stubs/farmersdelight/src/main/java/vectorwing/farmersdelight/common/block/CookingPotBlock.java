// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.CookingPotBlock: only what this project uses (see README).
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

/** A cooking pot; it cooks while it stands on a lit stove. */
public class CookingPotBlock extends BaseEntityBlock {
    public CookingPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CookingPotBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (l, pos, s, entity) -> {
            if (heated(l, pos)) ((CookingPotBlockEntity) entity).cook(l);
        };
    }

    /** Whether a lit stove is below. */
    static boolean heated(Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.getBlock() instanceof AbstractStoveBlock && below.getValue(AbstractStoveBlock.LIT);
    }
}
