// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.conditions.v1;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

/** A test that decides whether a data file is loaded. */
public interface ResourceCondition {
    /**
     * Reads one condition: a JSON object whose {@code "condition"} field names a registered
     * {@link ResourceConditionType} and whose other fields that type's codec reads; or an array
     * of such objects, which holds when all of them hold.
     */
    Codec<ResourceCondition> CONDITION_CODEC = new Codec<>() {
        @Override
        public DataResult<ResourceCondition> decode(JsonElement json) {
            if (json.isJsonArray()) return listOf().decode(json).map(ResourceConditions::and);
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a condition object: " + json);
            JsonObject object = json.getAsJsonObject();
            JsonElement name = object.get("condition");
            if (name == null || !name.isJsonPrimitive()) return DataResult.error(() -> "No condition id in " + json);
            Identifier id = Identifier.tryParse(name.getAsString());
            ResourceConditionType<?> type = id == null ? null : ResourceConditions.getConditionType(id);
            if (type == null) return DataResult.error(() -> "Unknown condition " + name.getAsString());
            return type.codec().decode(object).map(condition -> (ResourceCondition) condition);
        }

        @Override
        public DataResult<JsonElement> encode(ResourceCondition condition) {
            return encodeTyped(condition.getType(), condition);
        }

        @SuppressWarnings("unchecked")
        private <T extends ResourceCondition> DataResult<JsonElement> encodeTyped(ResourceConditionType<T> type, ResourceCondition condition) {
            JsonObject object = new JsonObject();
            object.addProperty("condition", type.id().toString());
            MapCodec<T> codec = type.codec();
            return codec.encode((T) condition, object).map(written -> written);
        }
    };

    ResourceConditionType<?> getType();

    /** Whether the file loads; the registry lookup may be null when there is none. */
    boolean test(RegistryOps.RegistryInfoLookup registryInfo);
}
