// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.crafting.CuttingBoardRecipeInput: only what this project uses (see README).
package vectorwing.farmersdelight.common.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

/** The item on a cutting board and the tool cutting it. */
public record CuttingBoardRecipeInput(ItemStack item, ItemStack tool) implements RecipeInput {
}
