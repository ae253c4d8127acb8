// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots and who has it open. */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter();

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state, 27);
    }

    @Override
    public void startOpen(ContainerUser user) {
        openersCounter.incrementOpeners(user);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        openersCounter.decrementOpeners(user);
    }

    /** Recounts the openers: those that no longer have it open are dropped. */
    public void recheckOpen() {
        openersCounter.recheckOpeners(worldPosition);
    }

    /** How many have the chest at {@code pos} open; 0 when there is no chest there. */
    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openersCounter.getOpenerCount() : 0;
    }
}
