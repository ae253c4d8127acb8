// Stand-in for Farmer's Delight's vectorwing.farmersdelight.common.registry.ModRecipeSerializers: only what this project uses (see README).
package vectorwing.farmersdelight.common.registry;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import vectorwing.farmersdelight.FarmersDelight;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * How Farmer's Delight's recipes are read from its data, registered in
 * {@link BuiltInRegistries#RECIPE_SERIALIZER} when this class loads:
 * {@code farmersdelight:cooking} ({@code ingredients}, {@code container}, {@code result},
 * {@code cookingtime}) and {@code farmersdelight:cutting} ({@code ingredient}, {@code tool},
 * {@code result}: a list of stacks).
 */
public final class ModRecipeSerializers {
    public static final Supplier<RecipeSerializer<CookingPotRecipe>> COOKING = register("cooking", json -> new CookingPotRecipe(
        Ingredient.CODEC.listOf().decode(json.get("ingredients")).getOrThrow(),
        json.has("container") ? ItemStackTemplate.CODEC.decode(json.get("container")).getOrThrow() : null,
        ItemStackTemplate.CODEC.decode(json.get("result")).getOrThrow(),
        json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200));
    public static final Supplier<RecipeSerializer<CuttingBoardRecipe>> CUTTING = register("cutting", json -> new CuttingBoardRecipe(
        Ingredient.CODEC.decode(json.get("ingredient")).getOrThrow(),
        Ingredient.CODEC.decode(json.get("tool")).getOrThrow(),
        ItemStackTemplate.CODEC.listOf().decode(json.get("result")).getOrThrow()));

    private ModRecipeSerializers() {}

    /** Loads the class, so its serializers are registered. */
    public static void touch() {}

    private static <T extends Recipe<?>> Supplier<RecipeSerializer<T>> register(String path, Function<JsonObject, T> read) {
        MapCodec<T> codec = new MapCodec<>() {
            @Override
            public DataResult<T> decode(JsonObject map) {
                try {
                    return DataResult.success(read.apply(map));
                } catch (RuntimeException e) {
                    return DataResult.error(e::toString);
                }
            }

            @Override
            public DataResult<JsonObject> encode(T value, JsonObject into) {
                return DataResult.error(() -> "Farmer's Delight's recipes are only read here");
            }
        };
        RecipeSerializer<T> serializer = new RecipeSerializer<>(codec, StreamCodec.unit(null));
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, Identifier.fromNamespaceAndPath(FarmersDelight.MODID, path), serializer);
        return () -> serializer;
    }
}
