// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: only what this project uses (see README).
package net.minecraft.world.item.crafting;

/** What a recipe is matched against: a crafting grid, one furnace slot, and so on. */
public interface RecipeInput {
}
