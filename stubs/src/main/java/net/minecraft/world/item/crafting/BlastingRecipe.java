// Stand-in for Minecraft's net.minecraft.world.item.crafting.BlastingRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** Cooking in a blast furnace. */
public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(Ingredient input, ItemStack result, int cookingTime) {
        super(input, result, cookingTime);
    }

    @Override
    public RecipeType<BlastingRecipe> getType() {
        return RecipeType.BLASTING;
    }
}
