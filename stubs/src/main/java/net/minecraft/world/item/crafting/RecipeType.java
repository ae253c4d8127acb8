// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/** A kind of recipe; recipes of one kind are looked up together. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple(Identifier.withDefaultNamespace("crafting"));
    RecipeType<SmeltingRecipe> SMELTING = simple(Identifier.withDefaultNamespace("smelting"));
    RecipeType<BlastingRecipe> BLASTING = simple(Identifier.withDefaultNamespace("blasting"));
    RecipeType<SmokingRecipe> SMOKING = simple(Identifier.withDefaultNamespace("smoking"));
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = simple(Identifier.withDefaultNamespace("campfire_cooking"));

    /** A new recipe kind named {@code id}. */
    static <T extends Recipe<?>> RecipeType<T> simple(Identifier id) {
        return new RecipeType<>() {
            @Override
            public String toString() { return id.toString(); }
        };
    }
}
