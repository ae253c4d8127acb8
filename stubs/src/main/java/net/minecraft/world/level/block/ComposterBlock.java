// Stand-in for Minecraft's net.minecraft.world.level.block.ComposterBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A composter, filled level by level: 0 is empty, 7 is full and still turning, 8 holds bone
 * meal. Filling it to 7 schedules its tick, {@link #TURN_TICKS} later; then it holds bone meal.
 */
public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 8);
    private static final int READY = 8;
    private static final int TURN_TICKS = 20;

    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    /**
     * Puts one of the stack into a composter below level 7: the level rises by one and the stack
     * loses one. Returns the composter's state afterwards (unchanged when nothing went in).
     */
    public static BlockState insertItem(Entity user, BlockState state, ServerLevel level, ItemStack stack, BlockPos pos) {
        int fill = state.getValue(LEVEL);
        if (fill >= 7 || stack.isEmpty()) return state;
        BlockState filled = state.setValue(LEVEL, fill + 1);
        level.setBlock(pos, filled, UPDATE_ALL);
        if (fill + 1 == 7) level.scheduleTick(pos, state.getBlock(), TURN_TICKS);
        stack.shrink(1);
        return filled;
    }

    /** The scheduled tick after filling up: a full composter now holds bone meal. */
    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(LEVEL) == 7) level.setBlock(pos, state.setValue(LEVEL, READY), UPDATE_ALL);
    }
}
