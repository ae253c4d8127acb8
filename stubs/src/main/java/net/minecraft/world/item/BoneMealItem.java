// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: only what this project uses (see README).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Feeds one bone meal to the plant at {@code pos}: when it can grow, it grows one step and the
     * stack loses one item. Returns whether the plant took it.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock plant)) return false;
        if (!plant.isValidBonemealTarget(level, pos, state)) return false;
        if (level instanceof ServerLevel serverLevel) {
            plant.performBonemeal(serverLevel, serverLevel.getRandom(), pos, state);
            stack.shrink(1);
        }
        return true;
    }
}
