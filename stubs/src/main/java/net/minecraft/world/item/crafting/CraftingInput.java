// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A crafting grid: its width, height and stacks, row by row. */
public final class CraftingInput implements RecipeInput {
    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** A {@code width} by {@code height} grid of {@code items}, given row by row. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " grid needs " + width * height + " stacks");
        }
        return new CraftingInput(width, height, List.copyOf(items));
    }

    public ItemStack getItem(int index) { return items.get(index); }

    /** The stack in column {@code x} of row {@code y}. */
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }

    public int width() { return width; }

    public int height() { return height; }

    public int size() { return items.size(); }

    /** How many cells hold something. */
    public int ingredientCount() {
        int filled = 0;
        for (ItemStack stack : items) if (!stack.isEmpty()) filled++;
        return filled;
    }

    public List<ItemStack> items() { return items; }
}
