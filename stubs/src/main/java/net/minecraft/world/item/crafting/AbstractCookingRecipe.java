// Stand-in for Minecraft's net.minecraft.world.item.crafting.AbstractCookingRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe cooked in a furnace-like block, taking {@code cookingTime} ticks. */
public abstract class AbstractCookingRecipe extends SingleItemRecipe {
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient input, ItemStack result, int cookingTime) {
        super(input, result);
        this.cookingTime = cookingTime;
    }

    public int cookingTime() { return cookingTime; }
}
