// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

/**
 * The recipes loaded from data, as a plain list. A reload makes a new manager, so callers may
 * cache what they read from one instance.
 */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes;

    public RecipeManager() {
        this(List.of());
    }

    public RecipeManager(Collection<RecipeHolder<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    /** Every recipe, in load order. */
    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    /** The first recipe of {@code type}, in load order, that matches {@code input}. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(
            RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() != type) continue;
            try {
                if (((Recipe<I>) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
            } catch (ClassCastException wrongInput) {
                // A recipe of this type that takes another kind of input does not match.
            }
        }
        return Optional.empty();
    }
}
