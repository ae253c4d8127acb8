// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModRecipeTypes: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeType;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** Farmer's Delight's recipe kinds. */
public final class ModRecipeTypes {
    private static final RecipeType<CookingPotRecipe> COOKING_TYPE =
        RecipeType.simple(Identifier.fromNamespaceAndPath("farmersdelight", "cooking"));
    private static final RecipeType<CuttingBoardRecipe> CUTTING_TYPE =
        RecipeType.simple(Identifier.fromNamespaceAndPath("farmersdelight", "cutting"));

    public static final Supplier<RecipeType<CookingPotRecipe>> COOKING = () -> COOKING_TYPE;
    public static final Supplier<RecipeType<CuttingBoardRecipe>> CUTTING = () -> CUTTING_TYPE;

    private ModRecipeTypes() {}
}
