// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what this project uses (see README).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A kind of block: its properties, the properties its states have, and its default state (each
 * property at its first value unless the block registers another default).
 */
public class Block extends BlockBehaviour {
    /** setBlock flags: tell clients; tell neighbours and clients; the same, at once. */
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every state that was given a number by getId, at its number. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultState = stateDefinition.getPossibleStates().get(0);
    }

    /** Adds the block's properties; a block without properties adds none. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** What the block does when a tick scheduled for it comes due; plain blocks do nothing. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** The block's translated name, keyed by its registry id (block.<namespace>.<path>). */
    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    /** The block's item (the BlockItem made for it), or air when it has none. */
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** As the six-argument form, broken by nobody with no tool. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    /**
     * What breaking the block gives: a roll of its loot table ({@code <ns>:blocks/<path>}) with the
     * state, position, tool and breaker, when the server's data holds one; else one of its item,
     * nothing for a block without one.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity breaker, ItemStack tool) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        LootTable table = id == null || level.getServer() == null ? LootTable.EMPTY : level.getServer().reloadableRegistries()
            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath())));
        if (table != LootTable.EMPTY) {
            return table.getRandomItems(new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, breaker)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .create(LootContextParamSets.BLOCK));
        }
        List<ItemStack> drops = new ArrayList<>();
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        if (!stack.isEmpty()) drops.add(stack);
        return drops;
    }

    /** A number for the state, the same every time it is asked for an equal state. */
    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            int id = STATE_IDS.indexOf(state);
            if (id >= 0) return id;
            STATE_IDS.add(state);
            return STATE_IDS.size() - 1;
        }
    }

    /** Drops the stack as an item in the world at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    }

    /** Whether the block at {@code pos} has a solid top face to stand things on. */
    public static boolean canSupportRigidBlock(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /** The state as its neighbours would leave it; plain blocks do not change with neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        return state;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null && BuiltInRegistries.BLOCK.getValue(id) == this ? id : getClass().getSimpleName()) + "}";
    }
}
