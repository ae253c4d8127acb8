// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A furnace of any kind: slot 0 is the input, 1 the fuel, 2 the result. Its data holds the burn
 * time left (0), the full burn time of the current fuel (1), the cooking progress (2) and the
 * cooking time needed (3).
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final ContainerData dataAccess = new SimpleContainerData(4);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /** Ticks one of the fuel burns in this furnace. */
    protected int getBurnDuration(FuelValues fuelValues, ItemStack fuel) {
        return fuelValues.burnDuration(fuel);
    }
}
