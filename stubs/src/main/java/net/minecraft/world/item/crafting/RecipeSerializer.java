// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a kind of recipe is read from data and sent over the network. */
public record RecipeSerializer<T extends Recipe<?>>(
    MapCodec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
}
