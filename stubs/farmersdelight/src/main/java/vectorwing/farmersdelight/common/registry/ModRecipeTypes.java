// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModRecipeTypes: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/** Farmer's Delight's recipe kinds, registered in {@link BuiltInRegistries#RECIPE_TYPE} when this class loads. */
public final class ModRecipeTypes {
    public static final Supplier<RecipeType<CookingPotRecipe>> COOKING = register("cooking");
    public static final Supplier<RecipeType<CuttingBoardRecipe>> CUTTING = register("cutting");

    private ModRecipeTypes() {}

    /** Loads the class, so its recipe types are registered. */
    public static void touch() {}

    private static <T extends Recipe<?>> Supplier<RecipeType<T>> register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath(FarmersDelight.MODID, path);
        RecipeType<T> type = Registry.register(BuiltInRegistries.RECIPE_TYPE, id, RecipeType.<T>simple(id));
        return () -> type;
    }
}
