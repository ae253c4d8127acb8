// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BarrelBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's 27 slots and who has it open; it shows open while anyone has. */
public class BarrelBlockEntity extends BaseContainerBlockEntity {
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter();

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state, 27);
    }

    @Override
    public void startOpen(ContainerUser user) {
        openersCounter.incrementOpeners(user);
        showOpen();
    }

    @Override
    public void stopOpen(ContainerUser user) {
        openersCounter.decrementOpeners(user);
        showOpen();
    }

    /** Recounts the openers: those that no longer have it open are dropped. */
    public void recheckOpen() {
        openersCounter.recheckOpeners(worldPosition);
        showOpen();
    }

    private void showOpen() {
        BlockState state = getBlockState();
        boolean open = openersCounter.getOpenerCount() > 0;
        if (level != null && state.getValue(BarrelBlock.OPEN) != open) level.setBlock(worldPosition, state.setValue(BarrelBlock.OPEN, open), 3);
    }
}
