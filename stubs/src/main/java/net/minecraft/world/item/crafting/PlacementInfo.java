// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients of a crafting recipe, without their places. */
public record PlacementInfo(List<Ingredient> ingredients) {
}
