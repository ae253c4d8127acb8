// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what this project uses (see README).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** One slot of a recipe: the items it accepts, listed or as the members of an item tag. */
public final class Ingredient implements Predicate<ItemStack> {
    /** Reads an item id, {@code #} and an item tag id, or a list of item ids; an unknown item is an error. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public DataResult<Ingredient> decode(JsonElement json) {
            if (json.isJsonArray()) {
                List<Item> items = new ArrayList<>();
                for (JsonElement id : json.getAsJsonArray()) {
                    Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id.getAsString())).orElse(null);
                    if (item == null) return DataResult.error(() -> "Unknown item " + id.getAsString());
                    items.add(item);
                }
                return DataResult.success(of(items.toArray(Item[]::new)));
            }
            String id = json.getAsString();
            if (id.startsWith("#")) return DataResult.success(of(TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1)))));
            return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).map(item -> DataResult.success(of(item)))
                .orElseGet(() -> DataResult.error(() -> "Unknown item " + id));
        }

        @Override
        public DataResult<JsonElement> encode(Ingredient value) {
            return DataResult.error(() -> "Ingredients are only read here");
        }
    };

    private final List<Holder<Item>> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Holder<Item>> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    /** Accepts any of these items. */
    public static Ingredient of(ItemLike... items) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (ItemLike item : items) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(item.asItem()));
        return new Ingredient(List.copyOf(holders), null);
    }

    /** Accepts the members of the tag, as the tag stands when asked. */
    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(null, tag);
    }

    /** The accepted items, in order. */
    public Stream<Holder<Item>> items() {
        return tag == null ? items.stream()
            : StreamSupport.stream(BuiltInRegistries.ITEM.getTagOrEmpty(tag).spliterator(), false);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        for (Holder<Item> item : items) if (stack.is(item.value())) return true;
        return false;
    }
}
