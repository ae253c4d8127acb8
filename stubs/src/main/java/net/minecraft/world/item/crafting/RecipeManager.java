// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;
import org.slf4j.LoggerFactory;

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

    /**
     * The recipes of the packs ({@code data/<ns>/recipe/<path>.json} as {@code ns:path}). The game's
     * crafting and cooking types are read here; any other type by the codec of the serializer
     * registered under its name. A file that cannot be read is skipped with a warning.
     */
    public static RecipeManager load(ResourceManager manager) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        manager.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("recipe/".length(), path.length() - 5));
            try (Reader reader = resource.openAsReader()) {
                recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), read(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (Exception e) {
                LoggerFactory.getLogger("recipes").warn("Skipping recipe {}: {}", id, e.toString());
            }
        });
        return new RecipeManager(recipes);
    }

    private static Recipe<?> read(JsonObject json) {
        String type = json.get("type").getAsString();
        return switch (type) {
            case "minecraft:crafting_shaped" -> shaped(json);
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                for (JsonElement ingredient : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(ingredient));
                yield new ShapelessRecipe(result(json), ingredients);
            }
            case "minecraft:smelting" -> new SmeltingRecipe(ingredient(json.get("ingredient")), result(json), cookingTime(json, 200));
            case "minecraft:blasting" -> new BlastingRecipe(ingredient(json.get("ingredient")), result(json), cookingTime(json, 100));
            case "minecraft:smoking" -> new SmokingRecipe(ingredient(json.get("ingredient")), result(json), cookingTime(json, 100));
            case "minecraft:campfire_cooking" ->
                new CampfireCookingRecipe(ingredient(json.get("ingredient")), result(json), cookingTime(json, 100));
            default -> {
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(type));
                if (serializer == null) throw new IllegalArgumentException("Unknown recipe type " + type);
                yield serializer.codec().decode(json).getOrThrow();
            }
        };
    }

    /** A pattern of rows of keys, each key standing for an ingredient and a space for an empty cell. */
    private static ShapedRecipe shaped(JsonObject json) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int width = pattern.get(0).getAsString().length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (JsonElement row : pattern) {
            String line = row.getAsString();
            if (line.length() != width) throw new IllegalArgumentException("Pattern rows differ in width");
            for (char cell : line.toCharArray()) {
                if (cell == ' ') cells.add(Optional.empty());
                else if (key.has(String.valueOf(cell))) cells.add(Optional.of(ingredient(key.get(String.valueOf(cell)))));
                else throw new IllegalArgumentException("Pattern key " + cell + " is not defined");
            }
        }
        return new ShapedRecipe(width, pattern.size(), cells, result(json));
    }

    private static Ingredient ingredient(JsonElement json) {
        return Ingredient.CODEC.decode(json).getOrThrow(IllegalArgumentException::new);
    }

    private static ItemStack result(JsonObject json) {
        return ItemStackTemplate.CODEC.decode(json.get("result")).getOrThrow(IllegalArgumentException::new).create();
    }

    private static int cookingTime(JsonObject json, int otherwise) {
        return json.has("cookingtime") ? json.get("cookingtime").getAsInt() : otherwise;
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
