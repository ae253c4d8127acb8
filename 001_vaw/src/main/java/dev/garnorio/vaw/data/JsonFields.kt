/*
 * Typed accessors over a Gson object: each looks a field up by name, checks its JSON kind, and
 * either converts it or throws SchemaException with a message naming the field. Missing fields
 * behave differently by accessor: bool, int, stringOrNull, boolOrStrings and intMap fall back,
 * while string, stringOrStrings, mixed, mixedLists, stringLists and objects throw; strings does
 * either, depending on required. Nested objects are wrapped in new JsonFields that carry the same
 * file identifier, so callers read deeper levels with the same accessors. Mixed lists hand each
 * entry to a caller-supplied callback chosen by the entry's kind.
 */
package dev.garnorio.vaw.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.minecraft.resources.Identifier

/**
 * A read-only, null-safe view over one JSON object. Every accessor either returns a sensible
 * default (when the field is optional) or throws [SchemaException] naming the field.
 */
class JsonFields(private val json: JsonObject, val file: Identifier) {

    /**
     * Only absence reaches the "missing" message here; a present value of the wrong kind already
     * failed inside stringOrNull.
     */
    fun string(name: String): String = stringOrNull(name)
        ?: throw SchemaException("missing string '$name'")

    fun stringOrNull(name: String): String? {
        // An explicit JSON null is returned by Gson as JsonNull rather than as absent, so it fails
        // the string check below instead of returning null.
        val element = json[name] ?: return null
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) return element.asString
        throw SchemaException("'$name' must be a string")
    }

    /** Reads `name` as one string or a non-empty list of strings. */
    fun stringOrStrings(name: String): List<String> {
        val element = json[name] ?: throw SchemaException("missing string '$name'")
        // Element checks are delegated to strings; only emptiness is rejected here, so ["a","b"]
        // gives two entries.
        if (element.isJsonArray) return strings(name).also {
            if (it.isEmpty()) throw SchemaException("'$name' must not be empty")
        }
        // A lone string such as "a" becomes ["a"]; a number or object falls through to string(),
        // which throws "must be a string".
        return listOf(string(name))
    }

    fun bool(name: String, fallback: Boolean): Boolean {
        val element = json[name] ?: return fallback
        if (element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) return element.asBoolean
        throw SchemaException("'$name' must be true or false")
    }

    /**
     * Reads `name` as either a boolean (giving `null`) or a list of strings.
     */
    fun boolOrStrings(name: String): List<String>? {
        val element = json[name] ?: return null
        // True and false both give null, the same result as an absent field, so callers cannot
        // tell them apart.
        if (element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) {
            return null
        }
        if (!element.isJsonArray) throw SchemaException("'$name' must be true, false or a list")
        return strings(name)
    }

    /**
     * The default range accepts every Int, so omitting it disables the bounds check.
     */
    fun int(name: String, fallback: Int, range: IntRange = Int.MIN_VALUE..Int.MAX_VALUE): Int {
        val element = json[name] ?: return fallback
        if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            val value = element.asInt
            // Both bounds are inclusive: with range 0..10, a value of 11 fails with "'x' must be
            // in 0..10".
            if (value !in range) throw SchemaException("'$name' must be in ${range.first}..${range.last}")
            return value
        }
        throw SchemaException("'$name' must be a number")
    }

    /** An object of named ints, every value range-checked. */
    fun intMap(name: String, range: IntRange): Map<String, Int> {
        // An absent map is treated as empty rather than as an error.
        val element = json[name] ?: return emptyMap()
        if (!element.isJsonObject) throw SchemaException("'$name' must be an object")
        return buildMap {
            for ((key, value) in element.asJsonObject.entrySet()) {
                if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) {
                    throw SchemaException("'$name.$key' must be a number")
                }
                val number = value.asInt
                // Errors name the nested key, so a bad entry "farmer" under "weights" is reported
                // as 'weights.farmer'.
                if (number !in range) throw SchemaException("'$name.$key' must be in ${range.first}..${range.last}")
                put(key, number)
            }
        }
    }

    fun strings(name: String, required: Boolean = true): List<String> {
        // A throw has type Nothing, so it can stand as one branch of this if; with required false,
        // a missing list is empty.
        val element = json[name]
            ?: return if (required) throw SchemaException("missing list '$name'") else emptyList()
        if (!element.isJsonArray) throw SchemaException("'$name' must be a list")
        // One non-string element fails the whole list; no partial result is returned.
        return element.asJsonArray.map {
            if (!it.isJsonPrimitive || !it.asJsonPrimitive.isString) {
                throw SchemaException("'$name' must hold strings")
            }
            it.asString
        }
    }

    /** A list whose entries are either strings or objects. */
    fun <T> mixed(name: String, string: (String) -> T, obj: (JsonFields) -> T): List<T> {
        val element = json[name] ?: throw SchemaException("missing list '$name'")
        if (!element.isJsonArray) throw SchemaException("'$name' must be a list")
        return element.asJsonArray.map { entry -> mixedEntry(name, entry, string, obj) }
    }

    /** A list of lists, each holding strings or objects. */
    fun <T> mixedLists(name: String, string: (String) -> T, obj: (JsonFields) -> T): List<List<T>> {
        val element = json[name] ?: throw SchemaException("missing list '$name'")
        if (!element.isJsonArray) throw SchemaException("'$name' must be a list of lists")
        // Inner lists may be empty; a non-array inner element reuses the outer message.
        return element.asJsonArray.map { inner ->
            if (!inner.isJsonArray) throw SchemaException("'$name' must be a list of lists")
            inner.asJsonArray.map { entry -> mixedEntry(name, entry, string, obj) }
        }
    }

    /**
     * Strings go to the string callback and objects to the obj callback; numbers, booleans, nulls
     * and nested arrays are rejected.
     */
    private fun <T> mixedEntry(
        name: String,
        entry: JsonElement,
        string: (String) -> T,
        obj: (JsonFields) -> T
    ): T = when {
        entry.isJsonPrimitive && entry.asJsonPrimitive.isString -> string(entry.asString)
        entry.isJsonObject -> obj(JsonFields(entry.asJsonObject, file))
        else -> throw SchemaException("'$name' must hold strings or objects")
    }

    /** The keys actually present in the object. */
    val names: Set<String> get() = json.keySet()

    /** A list of lists of strings. */
    fun stringLists(name: String): List<List<String>> {
        // Same shape as mixedLists, but every inner entry must be a string.
        val element = json[name] ?: throw SchemaException("missing list '$name'")
        if (!element.isJsonArray) throw SchemaException("'$name' must be a list of lists")
        return element.asJsonArray.map { inner ->
            if (!inner.isJsonArray) throw SchemaException("'$name' must be a list of lists")
            inner.asJsonArray.map { entry ->
                if (!entry.isJsonPrimitive || !entry.asJsonPrimitive.isString) {
                    throw SchemaException("'$name' must hold strings")
                }
                entry.asString
            }
        }
    }

    /**
     * Unlike intMap, a missing list here is an error rather than empty.
     */
    fun objects(name: String): List<JsonFields> {
        val element = json[name] ?: throw SchemaException("missing list '$name'")
        if (!element.isJsonArray) throw SchemaException("'$name' must be a list of objects")
        return element.asJsonArray.map { entry ->
            if (!entry.isJsonObject) throw SchemaException("'$name' must hold objects")
            JsonFields(entry.asJsonObject, file)
        }
    }

    /**
     * It is inline and reified so that enumValues<E>() can be called. Matching ignores case, so
     * "FARMER" and "farmer" both select FARMER, and the error lists the constant names in
     * lowercase.
     */
    inline fun <reified E : Enum<E>> enum(name: String): E {
        val raw = string(name)
        return enumValues<E>().firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: throw SchemaException(
                "'$name' must be one of ${enumValues<E>().joinToString { it.name.lowercase() }}, not '$raw'"
            )
    }
}
