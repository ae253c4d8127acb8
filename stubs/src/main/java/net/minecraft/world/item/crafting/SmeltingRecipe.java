// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** Cooking in a furnace. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient input, ItemStack result, int cookingTime) {
        super(input, result, cookingTime);
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
