// Stand-in for the codecs of Minecraft's net.minecraft.world.item.ItemStack: only what this project uses (see README).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Stacks as JSON: {@code {"id": "minecraft:wheat", "count": 3, "damage": 1, "components": {...}}}.
 * Only components whose type has a codec are written; the empty stack is {@code {}}.
 */
final class ItemStackCodec {
    private ItemStackCodec() {}

    static final Codec<ItemStack> OPTIONAL = new Codec<>() {
        @Override
        public DataResult<ItemStack> decode(JsonElement json) {
            if (json == null || json.isJsonNull()) return DataResult.success(ItemStack.EMPTY);
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a stack: " + json);
            JsonObject object = json.getAsJsonObject();
            if (!object.has("id")) return DataResult.success(ItemStack.EMPTY);
            Identifier id = Identifier.tryParse(object.get("id").getAsString());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return DataResult.error(() -> "Unknown item: " + object.get("id"));
            }
            // The game's codec takes a count only from 1 to 99; this stub takes any int, zero and
            // negatives included.
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
            // This stub reads and writes damage as a top-level key; the game ignores such a key
            // and keeps damage in the minecraft:damage component.
            if (object.has("damage")) stack.setDamageValue(object.get("damage").getAsInt());
            if (object.has("components")) {
                for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("components").entrySet()) {
                    Identifier typeId = Identifier.tryParse(entry.getKey());
                    DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                    // Unknown or codec-less component types are skipped silently here, whereas the
                    // game's codec fails on them.
                    if (type == null || type.codec() == null) continue;
                    DataResult<?> value = readComponent(stack, type, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse("") + " in " + entry.getKey());
                }
            }
            return DataResult.success(stack);
        }

        @Override
        public DataResult<JsonElement> encode(ItemStack stack) {
            JsonObject object = new JsonObject();
            if (stack.isEmpty()) return DataResult.success(object);
            object.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            object.addProperty("count", stack.getCount());
            if (stack.getDamageValue() > 0) object.addProperty("damage", stack.getDamageValue());
            JsonObject components = new JsonObject();
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.componentMap().entrySet()) {
                DataComponentType<?> type = entry.getKey();
                Identifier typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (typeId == null || type.codec() == null) continue;
                DataResult<JsonElement> written = writeComponent(type, entry.getValue());
                if (written.isError()) return DataResult.error(() -> written.errorMessage().orElse("") + " in " + typeId);
                components.add(typeId.toString(), written.getOrThrow());
            }
            if (components.size() > 0) object.add("components", components);
            return DataResult.success(object);
        }
    };

    private static <T> DataResult<T> readComponent(ItemStack stack, DataComponentType<T> type, JsonElement json) {
        DataResult<T> value = type.codec().decode(json);
        value.result().ifPresent(v -> stack.set(type, v));
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> DataResult<JsonElement> writeComponent(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }
}
