// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe: only what this project uses (see README).
package net.minecraft.world.item.crafting;

/** A crafting recipe written in code rather than data; it names its own serializer. */
public abstract class CustomRecipe implements CraftingRecipe {
    public CustomRecipe() {
    }

    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
