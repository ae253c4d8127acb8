// Stand-in for Minecraft's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: only what this project uses (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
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

    /**
     * One tick of the furnace on the server: what burns burns down; with nothing burning, one fuel is
     * lit when the input cooks by a recipe of the furnace's kind and the result fits; while it burns
     * the input cooks, and at the recipe's cooking time one input becomes its result in slot 2.
     * Unlit, the progress falls back two a tick. The block is lit while something burns.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        ContainerData data = furnace.dataAccess;
        boolean changed = false;
        if (data.get(0) > 0) data.set(0, data.get(0) - 1);
        boolean lit = data.get(0) > 0;
        ItemStack input = furnace.getItem(0);
        ItemStack fuel = furnace.getItem(1);
        if (lit || !fuel.isEmpty() && !input.isEmpty()) {
            AbstractCookingRecipe recipe = input.isEmpty() ? null : recipeFor(level, furnace.recipeType, input);
            if (!lit && furnace.canBurn(recipe)) {
                int burn = furnace.getBurnDuration(level.fuelValues(), fuel);
                data.set(0, burn);
                data.set(1, burn);
                lit = burn > 0;
                if (lit) {
                    changed = true;
                    Item remainder = fuel.getItem().getCraftingRemainder();
                    fuel.shrink(1);
                    if (fuel.isEmpty()) furnace.setItem(1, remainder == null ? ItemStack.EMPTY : new ItemStack(remainder));
                }
            }
            if (lit && furnace.canBurn(recipe)) {
                data.set(3, recipe.cookingTime());
                data.set(2, data.get(2) + 1);
                if (data.get(2) >= data.get(3)) {
                    data.set(2, 0);
                    furnace.cook(recipe);
                    changed = true;
                }
            } else {
                data.set(2, 0);
            }
        } else if (data.get(2) > 0) {
            data.set(2, Math.max(0, data.get(2) - 2));
        }
        BlockState now = level.getBlockState(pos);
        if (now.hasProperty(AbstractFurnaceBlock.LIT) && now.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(pos, now.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            changed = true;
        }
        if (changed) furnace.setChanged();
    }

    private static <T extends AbstractCookingRecipe> T recipeFor(ServerLevel level, RecipeType<T> type, ItemStack input) {
        return level.recipeAccess().getRecipeFor(type, new SingleRecipeInput(input), level).map(RecipeHolder::value).orElse(null);
    }

    /** The input cooks by the recipe and its result fits in the result slot. */
    private boolean canBurn(AbstractCookingRecipe recipe) {
        ItemStack input = getItem(0);
        if (input.isEmpty() || recipe == null) return false;
        ItemStack result = recipe.assemble(new SingleRecipeInput(input));
        if (result.isEmpty()) return false;
        ItemStack output = getItem(2);
        if (output.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(output, result) && output.getCount() + result.getCount() <= getMaxStackSize(output);
    }

    /** One input becomes the recipe's result in the result slot. */
    private void cook(AbstractCookingRecipe recipe) {
        ItemStack input = getItem(0);
        ItemStack result = recipe.assemble(new SingleRecipeInput(input));
        ItemStack output = getItem(2);
        if (output.isEmpty()) setItem(2, result);
        else output.grow(result.getCount());
        input.shrink(1);
    }

    /** A new kind of input starts cooking from nothing, with its recipe's cooking time (200 without one). */
    @Override
    public void setItem(int slot, ItemStack stack) {
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(getItem(slot), stack);
        super.setItem(slot, stack);
        if (slot != 0 || same) return;
        AbstractCookingRecipe recipe = stack.isEmpty() || !(getLevel() instanceof ServerLevel server) ? null
            : recipeFor(server, recipeType, stack);
        dataAccess.set(2, 0);
        dataAccess.set(3, recipe == null ? 200 : recipe.cookingTime());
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
