// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    /** What stays in each cell after crafting: the crafting remainder of its item, else nothing. */
    default List<ItemStack> getRemainingItems(CraftingInput input) {
        List<ItemStack> left = new ArrayList<>(input.size());
        for (ItemStack stack : input.items()) {
            Item remainder = stack.isEmpty() ? null : stack.getItem().getCraftingRemainder();
            left.add(remainder == null ? ItemStack.EMPTY : new ItemStack(remainder));
        }
        return left;
    }
}
