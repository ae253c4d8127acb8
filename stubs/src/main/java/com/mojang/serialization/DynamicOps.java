// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: only what this project uses (see README).
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * A data format of type T. Codecs here work on Gson's JsonElement, so an ops only converts its
 * format to JSON for reading.
 */
public interface DynamicOps<T> {
    JsonElement toJson(T input);
}
