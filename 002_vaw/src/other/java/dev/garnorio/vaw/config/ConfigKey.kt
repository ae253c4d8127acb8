/*
 * Defines typed config entries, each pairing a name, a default and a human-readable comment with a
 * decoder from a Gson element and an encoder back to one. decodeOrNull runs the decoder inside
 * runCatching, so a wrongly shaped element (say an object where a primitive is expected, which
 * makes asJsonPrimitive throw) becomes null just like a wrong type or an out-of-range value. The
 * companion factories build keys for ints, doubles, booleans, enums, string lists and string-keyed
 * maps, and most append the allowed range or values to the comment. replacing copies a key and
 * attaches former names and a migrator.
 */
package dev.garnorio.vaw.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.IntRange

/**
 * One config value: its key, its default, its comment, and how to decode
 * and encode it.
 */
class ConfigKey<T : Any>(
    val name: String,
    val default: T,
    val comment: String,
    private val decoder: (JsonElement) -> T?,
    private val encoder: (T) -> JsonElement,
    /** Names this key used to go by. */
    val replaces: List<String> = emptyList(),
    /** This key's value derived from an older config object, or null. */
    val migrate: (JsonObject) -> JsonElement? = { null },
) {
    /** The decoded value, or null when the element doesn't fit the type or range. */
    fun decodeOrNull(json: JsonElement): T? = runCatching { decoder(json) }.getOrNull()

    // The default goes through the same encoder as any stored value, so an enum default is written
    // in lowercase, exactly as the enum decoder would accept it back.
    fun encodeDefault(): JsonElement = encoder(default)

    /**
     * This key with [retired] as its former names and [migrate] as its migrator.
     */
    fun replacing(retired: List<String>, migrate: (JsonObject) -> JsonElement?): ConfigKey<T> =
        ConfigKey(name, default, comment, decoder, encoder, retired, migrate)

    // Each decoder returns null instead of a value for a wrong JSON kind or an out-of-range
    // number, and decodeOrNull turns any exception thrown while reading the shape into null as
    // well.
    companion object {
        // The isNumber check rejects a numeric string such as "5", which Gson's asInt would
        // otherwise parse. A fractional number is truncated before the range check, so with range
        // 1..10 the value 2.7 decodes to 2 and the value 11 decodes to null.
        fun int(name: String, default: Int, range: IntRange, comment: String): ConfigKey<Int> =
            ConfigKey(
                name = name,
                default = default,
                comment = "$comment\nRange: ${range.first}..${range.last}.",
                decoder = { json ->
                    json.asJsonPrimitive.takeIf { it.isNumber }?.asInt?.takeIf { it in range }
                },
                encoder = ::JsonPrimitive,
            )

        // Both ends of the range are inclusive. The comment prints the bounds as Double text, so a
        // range of 0.0..1.0 adds "Range: 0.0..1.0."
        fun double(name: String, default: Double, range: ClosedFloatingPointRange<Double>, comment: String): ConfigKey<Double> =
            ConfigKey(
                name = name,
                default = default,
                comment = "$comment\nRange: ${range.start}..${range.endInclusive}.",
                decoder = { json ->
                    json.asJsonPrimitive.takeIf { it.isNumber }?.asDouble?.takeIf { it in range }
                },
                encoder = ::JsonPrimitive,
            )

        // Only a JSON true or false is accepted. The string "true" is rejected because isBoolean
        // is false for string primitives.
        fun bool(name: String, default: Boolean, comment: String): ConfigKey<Boolean> =
            ConfigKey(
                name = name,
                default = default,
                comment = comment,
                decoder = { json -> json.asJsonPrimitive.takeIf { it.isBoolean }?.asBoolean },
                encoder = ::JsonPrimitive,
            )

        /** Decoded by name, case-insensitively; an unknown name decodes to null. */
        fun <E : Enum<E>> enum(name: String, default: E, comment: String): ConfigKey<E> {
            // Taking the constants from declaringJavaClass means a default that is an enum
            // constant with its own body still yields its enum's constants. With that constant's
            // own javaClass, enumConstants would be null.
            val values = default.declaringJavaClass.enumConstants!!
            // Matching ignores case, so "FAST" and "Fast" decode to the same constant. The encoder
            // always writes lowercase, so a value that is written and read back stays unchanged.
            return ConfigKey(
                name = name,
                default = default,
                comment = "$comment\nOne of: ${values.joinToString { it.name.lowercase() }}.",
                decoder = { json ->
                    json.asJsonPrimitive.takeIf { it.isString }?.asString
                        ?.let { given -> values.firstOrNull { it.name.equals(given, ignoreCase = true) } }
                },
                encoder = { JsonPrimitive(it.name.lowercase()) },
            )
        }

        /**
         * One non-string entry fails the whole key.
         */
        fun stringList(name: String, default: List<String>, comment: String): ConfigKey<List<String>> =
            ConfigKey(
                name = name,
                default = default,
                comment = comment,
                decoder = { json ->
                    val entries = json.asJsonArray.map { it.asJsonPrimitive.takeIf(JsonPrimitive::isString)?.asString }
                    if (entries.any { it == null }) null else entries.filterNotNull()
                },
                encoder = { value -> JsonArray().apply { value.forEach { add(it) } } },
            )

        /** A map needs every entry valid: a value that can't parse is not silently zero. */
        fun doubleMap(name: String, default: Map<String, Double>, range: ClosedFloatingPointRange<Double>, comment: String): ConfigKey<Map<String, Double>> =
            ConfigKey(
                name = name,
                default = default,
                comment = "$comment\nRange: ${range.start}..${range.endInclusive}.",
                decoder = { json ->
                    val entries = json.asJsonObject.entrySet().map { (key, value) ->
                        key to value.asJsonPrimitive.takeIf { it.isNumber }?.asDouble?.takeIf { it in range }
                    }
                    if (entries.any { it.second == null }) null else entries.associate { it.first to it.second!! }
                },
                encoder = { value -> JsonObject().apply { value.forEach { (key, amount) -> addProperty(key, amount) } } },
            )

        /** [range] caps an integer map the way [doubleMap] caps a fractional one. */
        fun intMap(name: String, default: Map<String, Int>, comment: String, range: IntRange? = null): ConfigKey<Map<String, Int>> =
            ConfigKey(
                name = name,
                default = default,
                comment = if (range == null) comment else "$comment\nRange: ${range.first}..${range.last}.",
                decoder = { json ->
                    val entries = json.asJsonObject.entrySet().map { (key, value) ->
                        key to value.asJsonPrimitive.takeIf { it.isNumber }?.asInt?.takeIf { range == null || it in range }
                    }
                    if (entries.any { it.second == null }) null else entries.associate { it.first to it.second!! }
                },
                encoder = { value -> JsonObject().apply { value.forEach { (key, amount) -> addProperty(key, amount) } } },
            )
    }
}
