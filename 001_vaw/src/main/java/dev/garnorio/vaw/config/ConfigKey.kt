/*
 * Describes one configuration option and how to read and write it as JSON with Gson, with
 * companion factories for ints, doubles, booleans, enums, string lists and string-keyed maps. Each
 * factory's decoder returns null on a wrong JSON type or an out-of-range value, and decodeOrNull
 * also turns Gson cast exceptions into null. Ranges and allowed values are appended to the comment
 * text. The replacing function copies a key and attaches retired names and a migrate function,
 * while replacementFor uses retiredValues, which among these factories only enum fills.
 */
package dev.garnorio.vaw.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * A single configuration option: name, default, comment, JSON encoding and decoding, and the
 * retired key names and values it replaces.
 */
class ConfigKey<T : Any>(
    val name: String,
    val default: T,
    val comment: String,
    private val decoder: (JsonElement) -> T?,
    private val encoder: (T) -> JsonElement,
    val replaces: List<String> = emptyList(),
    val migrate: (JsonObject) -> JsonElement? = { null },
    val retiredValues: Map<String, String> = emptyMap(),
) {

    /** The current spelling of `json` if it is a retired string value, otherwise `null`. */
    fun replacementFor(json: JsonElement): JsonElement? {
        // Non-primitive and non-string input returns null. The word is lowercased before lookup,
        // so only lowercase keys in retiredValues can match: "Fast" is looked up as "fast".
        val word = (json as? JsonPrimitive)?.takeIf { it.isString }?.asString ?: return null
        return retiredValues[word.lowercase()]?.let(::JsonPrimitive)
    }

    /** `null` when the value is mistyped or out of its accepted range. */
    fun decodeOrNull(json: JsonElement): T? = runCatching { decoder(json) }.getOrNull()

    // The default goes through the same encoder as any value, so it is written in the shape the
    // decoder reads back.
    fun encodeDefault(): JsonElement = encoder(default)

    /** A copy of this key that replaces the `retired` key names, carrying old settings over with `migrate`. */
    fun replacing(retired: List<String>, migrate: (JsonObject) -> JsonElement?) =
        ConfigKey(
            name,
            default,
            comment,
            decoder,
            encoder,
            retired,
            migrate,
            retiredValues,
        )

    companion object {

        // Calling asJsonPrimitive on an array or object throws, and decodeOrNull catches that.
        // With range 1..10 and comment "Speed", the stored comment becomes "Speed\nRange: 1..10.",
        // and a value of 11 decodes to null.
        fun int(name: String, default: Int, range: IntRange, comment: String) =
            ConfigKey(
                name,
                default,
                "$comment\nRange: ${range.first}..${range.last}.",
                { it.asJsonPrimitive.takeIf(JsonPrimitive::isNumber)?.asInt?.takeIf { n -> n in range } },
                ::JsonPrimitive,
            )

        // Works like int, with an inclusive double range, so 0.0..1.0 accepts both 0.0 and 1.0.
        fun double(name: String, default: Double, range: ClosedFloatingPointRange<Double>, comment: String) =
            ConfigKey(
                name,
                default,
                "$comment\nRange: ${range.start}..${range.endInclusive}.",
                {
                    it.asJsonPrimitive
                        .takeIf(JsonPrimitive::isNumber)
                        ?.asDouble
                        ?.takeIf { n -> n in range }
                },
                ::JsonPrimitive,
            )

        // Only JSON booleans are accepted, so the string "true" decodes to null.
        fun bool(name: String, default: Boolean, comment: String) =
            ConfigKey(name, default, comment, { it.asJsonPrimitive.takeIf(JsonPrimitive::isBoolean)?.asBoolean }, ::JsonPrimitive)

        fun <E : Enum<E>> enum(name: String, default: E, comment: String, retired: Map<String, E> = emptyMap()): ConfigKey<E> {
            // declaringJavaClass is used instead of javaClass because a constant with its own body
            // has an anonymous subclass, whose enumConstants would be null.
            val constants = default.declaringJavaClass.enumConstants!!
            return ConfigKey(
                name,
                default,
                "$comment\nOne of: ${constants.joinToString { it.name.lowercase() }}.",
                { value ->
                    val word = value.asJsonPrimitive.takeIf(JsonPrimitive::isString)?.asString
                    // Matching ignores case, so "FAST" and "fast" both decode. A non-string value
                    // gives a null word, which matches no constant.
                    constants.find { it.name.equals(word, ignoreCase = true) }
                },
                { JsonPrimitive(it.name.lowercase()) },
                retiredValues = retired.mapValues { (_, value) -> value.name.lowercase() },
            )
        }

        // One non-string element makes return@ConfigKey null reject the whole list instead of
        // dropping that element.
        fun stringList(name: String, default: List<String>, comment: String) =
            ConfigKey(name, default, comment, { json -> json.asJsonArray.map { it.asJsonPrimitive.takeIf(JsonPrimitive::isString)?.asString ?: return@ConfigKey null } }, { list -> JsonArray().apply { list.forEach { add(it) } } })

        fun doubleMap(name: String, default: Map<String, Double>, range: ClosedFloatingPointRange<Double>, comment: String) =
            ConfigKey(
                name,
                default,
                "$comment\nRange: ${range.start}..${range.endInclusive}.",
                {
                    // linkedMapOf keeps the entries in file order, so re-encoding keeps that
                    // order.
                    val out = linkedMapOf<String, Double>()
                    for ((k, v) in it.asJsonObject.entrySet()) {
                        // A single non-number or out-of-range entry rejects the whole map. With
                        // range 0.0..1.0, {"a":0.5,"b":2} decodes to null.
                        val n = v.asJsonPrimitive.takeIf(JsonPrimitive::isNumber)?.asDouble ?: return@ConfigKey null
                        if (n !in range) return@ConfigKey null
                        out[k] = n
                    }
                    out
                },
                { map -> JsonObject().apply { map.forEach { (k, v) -> addProperty(k, v) } } },
            )

        // The range is optional. Without one, any int is accepted and the comment is left
        // unchanged.
        fun intMap(name: String, default: Map<String, Int>, comment: String, range: IntRange? = null) =
            ConfigKey(
                name,
                default,
                if (range != null) "$comment\nRange: ${range.first}..${range.last}." else comment,
                {
                    val out = linkedMapOf<String, Int>()
                    for ((k, v) in it.asJsonObject.entrySet()) {
                        val n = v.asJsonPrimitive.takeIf(JsonPrimitive::isNumber)?.asInt ?: return@ConfigKey null
                        if (range != null && n !in range) return@ConfigKey null
                        out[k] = n
                    }
                    out
                },
                { map -> JsonObject().apply { map.forEach { (k, v) -> addProperty(k, v) } } },
            )
    }
}
