// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The one stack a furnace-like recipe works on. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
}
