// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmokingRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** Cooking in a smoker. */
public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(Ingredient input, ItemStack result, int cookingTime) {
        super(input, result, cookingTime);
    }

    @Override
    public RecipeType<SmokingRecipe> getType() {
        return RecipeType.SMOKING;
    }
}
