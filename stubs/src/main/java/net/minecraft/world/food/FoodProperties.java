// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: only what this project uses (see README).
package net.minecraft.world.food;

/** What eating an item gives: hunger points, saturation, and whether it can be eaten when full. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
