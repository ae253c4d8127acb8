// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity: only what this project uses (see README).
package vectorwing.farmersdelight.common.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.inventory.ItemStackHandler;
import vectorwing.farmersdelight.common.registry.ModBlockEntityTypes;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/**
 * The pot's nine slots: ingredients in 0 to 5, the container (bowl, bottle) in 7 and the finished
 * dish in 8. A dish takes the recipe's cooking time; each one uses one of every ingredient and of
 * the container.
 */
public class CookingPotBlockEntity extends BlockEntity {
    private static final int INPUTS = 6, CONTAINER = 7, OUTPUT = 8;

    private final ItemStackHandler inventory = new ItemStackHandler(9);
    private int cooked;

    public CookingPotBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.COOKING_POT.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /** One tick on a heat source. */
    public void cook(Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < INPUTS; i++) inputs.add(inventory.getStackInSlot(i));
        CraftingInput input = CraftingInput.of(INPUTS, 1, inputs);
        RecipeHolder<CookingPotRecipe> holder =
            level.recipeAccess().getRecipeFor(ModRecipeTypes.COOKING.get(), input, level).orElse(null);
        ItemStackTemplate container = holder == null ? null : holder.value().container();
        if (holder == null || (container != null && !inventory.getStackInSlot(CONTAINER).is(container.item()))) {
            cooked = 0;
            return;
        }
        ItemStack dish = holder.value().assemble(input);
        if (!inventory.insertItem(OUTPUT, dish, true).isEmpty() || ++cooked < holder.value().cookingTime()) return;
        cooked = 0;
        for (int i = 0; i < INPUTS; i++) inventory.getStackInSlot(i).shrink(1);
        if (container != null) inventory.getStackInSlot(CONTAINER).shrink(1);
        inventory.insertItem(OUTPUT, dish, false);
        setChanged();
    }
}
