// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.crafting.CookingPotRecipe: only what this project uses (see README).
package vectorwing.farmersdelight.common.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/**
 * A pot dish: its ingredients (one item each, in any slot), the container it is served in (or
 * null), its result and cooking time.
 */
public record CookingPotRecipe(List<Ingredient> input, ItemStackTemplate container, ItemStackTemplate result,
                               int cookingTime) implements Recipe<CraftingInput> {
    /** Whether the filled slots are exactly the ingredients, each filling one. */
    @Override
    public boolean matches(CraftingInput slots, Level level) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack stack : slots.items()) if (!stack.isEmpty()) left.add(stack);
        if (left.size() != input.size()) return false;
        for (Ingredient ingredient : input) {
            int hit = -1;
            for (int i = 0; i < left.size() && hit < 0; i++) if (ingredient.test(left.get(i))) hit = i;
            if (hit < 0) return false;
            left.remove(hit);
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput slots) {
        return result.create();
    }

    @Override
    public RecipeType<CookingPotRecipe> getType() {
        return ModRecipeTypes.COOKING.get();
    }
}
