// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A campfire: lit or not, maybe under water, cooking up to four items on its entity. Placed lit. */
public class CampfireBlock extends BaseEntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, WATERLOGGED, FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CampfireBlockEntity(pos, state);
    }

    /** On the server, the campfire's entity cooks each tick. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (!(level instanceof ServerLevel)) return null;
        return createTickerHelper(type, BlockEntityType.CAMPFIRE,
            (tickLevel, pos, tickState, campfire) -> CampfireBlockEntity.cookTick((ServerLevel) tickLevel, pos, tickState, campfire));
    }

    /** Whether a campfire state can be lit: it is out and not under water. */
    public static boolean canLight(BlockState state) {
        return state.getBlock() instanceof CampfireBlock && !state.getValue(WATERLOGGED) && !state.getValue(LIT);
    }

    /**
     * Tells the campfire's entity its fire went out; its food then stops cooking, since the
     * ticker cooks only while LIT. The caller clears LIT itself.
     */
    public static void dowse(Entity by, LevelAccessor level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire) campfire.setChanged();
    }
}
