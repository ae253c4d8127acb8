// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.SkilletBlock: only what this project uses (see README).
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/** A skillet; it cooks while it stands on a lit stove. */
public class SkilletBlock extends BaseEntityBlock {
    public SkilletBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Ticks one item takes in the skillet: the recipe's time, divided by one plus the fire-aspect level. */
    public static int getSkilletCookingTime(int cookingTime, int fireAspectLevel) {
        return Math.max(1, cookingTime / (1 + fireAspectLevel));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkilletBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (l, pos, s, entity) -> {
            if (CookingPotBlock.heated(l, pos)) ((SkilletBlockEntity) entity).cook(l);
        };
    }
}
