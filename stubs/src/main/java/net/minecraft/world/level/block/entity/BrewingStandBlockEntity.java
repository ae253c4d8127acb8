// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrewingStandBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A brewing stand: slots 0 to 2 hold bottles, 3 the ingredient, 4 the fuel. Its data holds the
 * brew time left (0) and the fuel uses left (1).
 */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    private final ContainerData dataAccess = new SimpleContainerData(2);

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state, 5);
    }
}
