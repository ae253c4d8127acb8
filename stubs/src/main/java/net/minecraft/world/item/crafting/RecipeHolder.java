// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** A recipe with the id it was loaded under. */
public record RecipeHolder<R extends Recipe<?>>(ResourceKey<Recipe<?>> id, R value) {
}
