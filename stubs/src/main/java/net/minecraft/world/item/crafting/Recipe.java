// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input fits it, what it makes, and which kind of recipe it is. */
public interface Recipe<I extends RecipeInput> {
    boolean matches(I input, Level level);

    /** The result for an input that matches. */
    ItemStack assemble(I input);

    RecipeType<? extends Recipe<I>> getType();
}
