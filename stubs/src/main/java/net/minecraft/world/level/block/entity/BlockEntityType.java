// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one, and which blocks may carry it. */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Set.of());
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>(BarrelBlockEntity::new, Set.of());
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND =
        new BlockEntityType<>(BrewingStandBlockEntity::new, Set.of());
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = new BlockEntityType<>(FurnaceBlockEntity::new, Set.of());
    public static final BlockEntityType<SmokerBlockEntity> SMOKER = new BlockEntityType<>(SmokerBlockEntity::new, Set.of());
    public static final BlockEntityType<BlastFurnaceBlockEntity> BLAST_FURNACE =
        new BlockEntityType<>(BlastFurnaceBlockEntity::new, Set.of());
    public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = new BlockEntityType<>(CampfireBlockEntity::new, Set.of());
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = new BlockEntityType<>(BeehiveBlockEntity::new, Set.of());
    public static final BlockEntityType<JukeboxBlockEntity> JUKEBOX = new BlockEntityType<>(JukeboxBlockEntity::new, Set.of());
    public static final BlockEntityType<LecternBlockEntity> LECTERN = new BlockEntityType<>(LecternBlockEntity::new, Set.of());
    public static final BlockEntityType<ShelfBlockEntity> SHELF = new BlockEntityType<>(ShelfBlockEntity::new, Set.of());

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    /** Whether a block of this state may carry this kind (any block, when the kind names none). */
    public boolean isValid(BlockState state) {
        return validBlocks.isEmpty() || validBlocks.contains(state.getBlock());
    }

    /** Makes a block entity of the kind at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
