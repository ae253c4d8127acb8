// Stand-in for Minecraft's net.minecraft.world.level.block.BeehiveBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A beehive; its state holds its honey level (0 to 5, full at 5), its entity the bees inside. */
public class BeehiveBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final IntegerProperty HONEY_LEVEL = IntegerProperty.create("honey_level", 0, 5);
    /** Honeycombs that shearing a full hive gives. */
    private static final int HONEYCOMBS = 3;

    public BeehiveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HONEY_LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeehiveBlockEntity(pos, state);
    }

    /**
     * After a harvest: the honey level goes back to 0, and the hive's entity is told its bees are
     * released (see {@link BeehiveBlockEntity#emptyAllLivingFromHive}).
     */
    public void releaseBeesAndResetHoneyLevel(Level level, BlockState state, BlockPos pos, Player player,
                                              BeehiveBlockEntity.BeeReleaseStatus status) {
        level.setBlock(pos, state.setValue(HONEY_LEVEL, 0), UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof BeehiveBlockEntity hive) hive.emptyAllLivingFromHive(player, state, status);
    }

    /** Shearing a hive: its honeycombs drop at the hive. */
    public static void dropHoneycomb(Level level, ItemStack tool, BlockState state, BlockEntity blockEntity,
                                     Entity by, BlockPos pos) {
        popResource(level, pos, new ItemStack(Items.HONEYCOMB, HONEYCOMBS));
    }
}
