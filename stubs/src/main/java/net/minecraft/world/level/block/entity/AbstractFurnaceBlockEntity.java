// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A furnace of any kind: slot 0 is the input, 1 the fuel, 2 the result. Its data holds the burn
 * time left (0), the full burn time of the current fuel (1), the cooking progress (2) and the
 * cooking time needed (3). From above the input is reached, from the sides the fuel, from below
 * the result and the fuel; the fuel slot takes only fuel, and nothing is put into the result.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private final ContainerData dataAccess = new SimpleContainerData(4);
    /** The kind of recipe this furnace cooks by. */
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state, 3);
        this.recipeType = recipeType;
    }

    /** One tick of the furnace on the server. */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
    }

    /** Ticks one of the fuel burns in this furnace. */
    protected int getBurnDuration(FuelValues fuelValues, ItemStack fuel) {
        return fuelValues.burnDuration(fuel);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP ? new int[] {0} : side == Direction.DOWN ? new int[] {2, 1} : new int[] {1};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        if (slot == 2) return false;
        return slot != 1 || getLevel() != null && getLevel().fuelValues().burnDuration(stack) > 0;
    }
}
