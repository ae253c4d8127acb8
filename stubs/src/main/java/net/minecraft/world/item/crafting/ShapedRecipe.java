// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe with a pattern: a width by height grid of ingredients (empty where the
 * cell must be empty). A grid of the same size matches it as drawn or mirrored left to right.
 */
public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " pattern needs " + width * height + " cells");
        }
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The pattern's cells, row by row. */
    public List<Optional<Ingredient>> getIngredients() { return ingredients; }

    public PlacementInfo placementInfo() {
        return new PlacementInfo(ingredients.stream().flatMap(Optional::stream).toList());
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (cell.isEmpty() ? !stack.isEmpty() : !cell.get().test(stack)) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
