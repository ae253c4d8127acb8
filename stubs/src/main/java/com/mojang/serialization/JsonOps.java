// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.JsonOps: only what this project uses (see README).
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** JSON itself, so nothing to convert. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement toJson(JsonElement input) { return input; }
}
