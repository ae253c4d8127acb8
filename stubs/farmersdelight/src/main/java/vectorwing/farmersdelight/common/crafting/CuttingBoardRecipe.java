// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe: only what this project uses (see README).
package vectorwing.farmersdelight.common.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/** Cutting an input with a tool on a board gives the results (the first is the main one). */
public class CuttingBoardRecipe implements Recipe<CuttingBoardRecipeInput> {
    private final Ingredient input;
    private final Ingredient tool;
    /**
     * The results carry no drop chance in this stub, unlike Farmer's Delight, where each cutting
     * result has its own chance to drop.
     */
    private final List<ItemStackTemplate> results;

    public CuttingBoardRecipe(Ingredient input, Ingredient tool, List<ItemStackTemplate> results) {
        this.input = input;
        this.tool = tool;
        this.results = List.copyOf(results);
    }

    public Ingredient getInput() { return input; }

    public Ingredient getTool() { return tool; }

    public List<ItemStackTemplate> getResults() { return results; }

    @Override
    public boolean matches(CuttingBoardRecipeInput in, Level level) {
        return input.test(in.item()) && tool.test(in.tool());
    }

    @Override
    public ItemStack assemble(CuttingBoardRecipeInput in) {
        return results.isEmpty() ? ItemStack.EMPTY : results.get(0).create();
    }

    @Override
    public RecipeType<CuttingBoardRecipe> getType() {
        return ModRecipeTypes.CUTTING.get();
    }
}
