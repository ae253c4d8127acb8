// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients may lie anywhere in the grid, each in a cell of its own. */
public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    public PlacementInfo placementInfo() {
        return new PlacementInfo(ingredients);
    }

    /** The filled cells can be paired one to one with the ingredients. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (ItemStack stack : input.items()) if (!stack.isEmpty()) filled.add(stack);
        if (filled.size() != ingredients.size()) return false;
        return pair(filled, 0, new boolean[ingredients.size()]);
    }

    private boolean pair(List<ItemStack> filled, int index, boolean[] used) {
        if (index == filled.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(filled.get(index))) continue;
            used[i] = true;
            if (pair(filled, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
