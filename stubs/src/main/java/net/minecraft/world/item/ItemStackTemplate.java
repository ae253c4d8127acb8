// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: only what this project uses (see README).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A fixed description of a stack (item, count, components) from which fresh stacks are made. */
public final class ItemStackTemplate {
    /** Reads {@code {"id": item, "count": n}} ({@code count} 1 when left out); an unknown item is an error. */
    public static final Codec<ItemStackTemplate> CODEC = new Codec<>() {
        @Override
        public DataResult<ItemStackTemplate> decode(JsonElement json) {
            JsonObject object = json.getAsJsonObject();
            String id = object.get("id").getAsString();
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).map(item -> DataResult.success(new ItemStackTemplate(item, count)))
                .orElseGet(() -> DataResult.error(() -> "Unknown item " + id));
        }

        @Override
        public DataResult<JsonElement> encode(ItemStackTemplate value) {
            return DataResult.error(() -> "Stack templates are only read here");
        }
    };

    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStackTemplate(Item item, int count) {
        this(new ItemStack(item, count));
    }

    /** The template of a stack as it is now; the stack must not be empty. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack has no template");
        return new ItemStackTemplate(stack.copy());
    }

    public Item item() { return stack.getItem(); }

    public int count() { return stack.getCount(); }

    /** A new stack as the template describes. */
    public ItemStack create() { return stack.copy(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackTemplate t && ItemStack.matches(stack, t.stack);
    }

    @Override
    public int hashCode() { return stack.getItem().hashCode() * 31 + stack.getCount(); }

    @Override
    public String toString() { return "ItemStackTemplate[" + stack + "]"; }
}
