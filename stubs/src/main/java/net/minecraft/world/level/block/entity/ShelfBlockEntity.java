// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShelfBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A shelf's three slots. */
public class ShelfBlockEntity extends BaseContainerBlockEntity {
    public ShelfBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SHELF, pos, state, 3);
    }
}
