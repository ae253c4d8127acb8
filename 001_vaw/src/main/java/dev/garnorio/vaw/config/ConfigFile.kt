package dev.garnorio.vaw.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.LoggerFactory

/**
 * Reads and writes one commented JSON file.
 *
 * Reading is forgiving: comments and trailing commas parse as usual. Writing rewrites the whole
 * file from the key definitions, with each key's comment above it.
 *
 * Keys not in [keys] are kept and carry a warning. The exception is renames: a key listing the
 * name it replaced has that name consumed by migration, so the file drops it.
 */
object ConfigFile {

    fun load(path: Path, header: String, keys: List<ConfigKey<*>>): ConfigValues {
        val existing: JsonObject? = when (val read = read(path)) {
            is ReadResult.Missing -> null
            is ReadResult.Unreadable -> {
                // Leave an unparsable file alone rather than rewrite it with defaults.
                LOGGER.error(
                    "Could not parse {}; using defaults and leaving the file untouched: {}",
                    path,
                    read.message,
                )
                // Every key gets its default and nothing is written.
                return ConfigValues(keys.associate { it.name to it.default })
            }
            is ReadResult.Parsed -> read.json
        }

        val values = HashMap<String, Any>()
        // A missing file is always written, which generates it with its comments.
        var dirty = existing == null
        // Sources that a migrated key consumed; dropped from the file after the loop so the
        // old name does not survive the rewrite.
        val consumed = HashSet<String>()

        for (key in keys) {
            var value: JsonElement? = existing?.get(key.name)
            if (value == null && existing != null) {
                val migrated = key.migrate(existing)
                if (migrated != null) {
                    // Only replaced names actually present are reported and consumed.
                    val carried = key.replaces.filter { existing.has(it) }
                    LOGGER.info("Carried {} over into '{}' in {}: {}", carried, key.name, path, migrated)
                    consumed.addAll(carried)
                    value = migrated
                    // Store it under the new name so the rewrite keeps it.
                    existing.add(key.name, migrated)
                    dirty = true
                }
            }

            // A missing key forces a write so the file gains the key with its default and comment.
            if (value == null) {
                dirty = true
                values[key.name] = key.default
                continue
            }

            // A value that is no longer allowed: say so, and put the replacement into the file.
            key.replacementFor(value)?.let { replacement ->
                LOGGER.warn(
                    "'{}' in {} is {}, which is no longer a choice; using {} instead, and the file now says so.",
                    key.name, path, value, replacement,
                )
                existing?.add(key.name, replacement)
                value = replacement
                dirty = true
            }

            val decoded = key.decodeOrNull(value!!)
            // The invalid value stays in the object, so a rewrite keeps it in the file rather than
            // the default.
            if (decoded == null) {
                LOGGER.warn("Invalid value for '{}' in {}: {}. Using the default, {}.", key.name, path, value, key.encodeDefault())
                values[key.name] = key.default
                continue
            }
            values[key.name] = decoded
        }

        // Removing sources inside the loop would hide a shared source from a later key's migrate,
        // which reads the same object.
        consumed.forEach { existing?.remove(it) }
        existing?.keySet()?.filter { it !in keys.map(ConfigKey<*>::name).toHashSet() }?.forEach {
            LOGGER.warn("Unknown config key '{}' in {} is ignored.", it, path)
        }

        if (dirty) write(path, header, keys, existing)
        return ConfigValues(values)
    }

    private val LOGGER = LoggerFactory.getLogger("vaw/config")
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    private sealed interface ReadResult {
        data object Missing : ReadResult
        data class Unreadable(val message: String?) : ReadResult
        data class Parsed(val json: JsonObject) : ReadResult
    }

    private fun read(path: Path): ReadResult {
        if (!Files.exists(path)) return ReadResult.Missing
        return try {
            val raw = Files.readString(path)
            // Lenient Gson accepts comments on its own; trailing commas are stripped first.
            val cleaned = stripTrailingCommas(raw)
            val reader = JsonReader(StringReader(cleaned))
            reader.strictness = Strictness.LENIENT
            val element = JsonParser.parseReader(reader)
            // An array or bare value at the top level is treated as unparsable, so the file is
            // left as it is.
            if (element.isJsonObject) ReadResult.Parsed(element.asJsonObject)
            else ReadResult.Unreadable("the top level is not an object")
        } catch (e: Exception) {
            // Any failure, including an I/O error while reading, counts as unreadable.
            ReadResult.Unreadable(e.message)
        }
    }

    private fun write(path: Path, header: String, keys: List<ConfigKey<*>>, existing: JsonObject?) {
        val out = StringBuilder()
        header.lines().forEach { out.append("// ").appendLine(it) }
        out.appendLine("{")

        val unknown = existing?.entrySet()?.filter { (name, _) -> name !in keys.map(ConfigKey<*>::name).toHashSet() }.orEmpty()

        keys.forEachIndexed { index, key ->
            key.comment.lines().forEach { out.append("  // ").appendLine(it) }
            // The file's current value wins, so a value that decoding rejected is written back
            // unchanged.
            val value = existing?.get(key.name) ?: key.encodeDefault()
            // The last known key goes without a comma only when no unknown keys follow it.
            appendEntry(out, key.name, value, last = index == keys.lastIndex && unknown.isEmpty())
            if (index != keys.lastIndex) out.appendLine()
        }

        if (unknown.isNotEmpty()) {
            out.appendLine()
            out.appendLine("  // Unknown keys, kept but ignored.")
            unknown.forEachIndexed { i, (name, value) ->
                appendEntry(out, name, value, last = i == unknown.lastIndex)
            }
        }

        out.appendLine("}")

        // A failed write is only logged; load still returns the values already resolved.
        try {
            Files.createDirectories(path.parent)
            Files.writeString(path, out)
        } catch (e: Exception) {
            LOGGER.error("Could not write {}", path, e)
        }
    }

    private fun appendEntry(out: StringBuilder, name: String, value: JsonElement, last: Boolean) {
        // Shift the following lines of a pretty-printed composite value under the entry's margin.
        val rendered = GSON.toJson(value).replace("\n", "\n  ")
        // toJson on the name quotes and escapes it as a JSON string.
        out.append("  ").append(GSON.toJson(name)).append(": ").append(rendered)
        out.appendLine(if (last) "" else ",")
    }

    /**
     * Drops any comma the next token does not follow with more content. Comments and string
     * contents are copied through untouched.
     */
    internal fun stripTrailingCommas(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Strings are copied whole so commas and slashes inside them are left alone;
                // single quotes count too, because lenient parsing accepts them.
                c == '"' || c == '\'' -> {
                    val end = endOfString(text, i)
                    out.append(text, i, end)
                    i = end
                    continue
                }
                text.startsWith("//", i) || text.startsWith("/*", i) -> {
                    val end = endOfComment(text, i)
                    out.append(text, i, end)
                    i = end
                    continue
                }
                // A comma is dropped when the next token past whitespace and comments is a closing
                // bracket, so "[1, 2, // x\n]" becomes "[1, 2 // x\n]". A comma at the very end of
                // the text is kept, because nextSignificant returns null there.
                c == ',' -> {
                    val next = nextSignificant(text, i + 1)
                    if (next != '}' && next != ']') out.append(c)
                }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    private fun endOfString(text: String, start: Int): Int {
        val quote = text[start]
        var i = start + 1
        while (i < text.length) {
            val c = text[i]
            // A backslash escapes the next character, so an escaped quote does not end the string.
            // An unterminated string runs to the end of the text.
            if (c == '\\') { i += 2; continue }
            if (c == quote) return i + 1
            i++
        }
        return text.length
    }

    private fun endOfComment(text: String, start: Int): Int =
        if (text.startsWith("//", start)) {
            val end = text.indexOf('\n', start)
            // A line comment ends before its newline, which is then copied as an ordinary
            // character.
            if (end < 0) text.length else end
        } else {
            val end = text.indexOf("*/", start + 2)
            // An unclosed block comment runs to the end of the text.
            if (end < 0) text.length else end + 2
        }

    private fun nextSignificant(text: String, from: Int): Char? {
        var i = from
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                text.startsWith("//", i) || text.startsWith("/*", i) -> i = endOfComment(text, i)
                else -> return c
            }
        }
        return null
    }
}
