package dev.garnorio.vaw.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.resources.PreparableReloadListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Loads a directory of JSON schema files into a map the rest of the mod can read.
 *
 * Files are read in identifier order, and their `fabric:load_conditions` are honoured.
 * **A file that cannot be loaded is skipped with a warning, never thrown.**
 *
 * **Where two files claim the same key, the first one read wins** and the other is
 * ignored with a warning.
 */
class SchemaLoader<T>(
    /** Discovery root inside a data pack. */
    val directory: String,

    /**
     * The thing two files would otherwise both claim, or null where there's nothing to
     * claim.
     */
    private val keyOf: ((T) -> String)? = null,

    /** Turns one file's fields into an entry. */
    private val parse: (JsonFields) -> T,
) : SimpleReloadListener<Map<Identifier, T>>() {
    /**
     * prepare builds a new map and apply only swaps the reference, so readers on other threads see
     * either the old or the new set whole.
     */
    @Volatile
    var entries: Map<Identifier, T> = emptyMap()
        private set

    override fun prepare(state: PreparableReloadListener.SharedState): Map<Identifier, T> {
        val result = LinkedHashMap<Identifier, T>()
        // Each claimed key maps to the first file that took it, and that file is named in the
        // warning.
        val claimed = HashMap<String, Identifier>()
        val resources = state.resourceManager().listResources(directory) { it.path.endsWith(".json") }
        // Sorting by identifier makes "first wins" the same on every reload, whatever order the
        // resource manager lists files in.
        for ((file, resource) in resources.entries.sortedBy { it.key.toString() }) {
            // The directory prefix and .json suffix are stripped. For example,
            // "ns:<directory>/a/b.json" becomes "ns:a/b".
            val id = Identifier.fromNamespaceAndPath(
                file.namespace,
                file.path.removePrefix("$directory/").removeSuffix(".json"),
            )
            try {
                val json = resource.openAsReader().use { JsonParser.parseReader(it) }
                if (!json.isJsonObject) {
                    throw SchemaException("the top level is not an object")
                }
                // A file whose conditions fail is dropped silently and claims no key.
                if (conditionsMet(json.asJsonObject)) {
                    val entry = parse(JsonFields(json.asJsonObject, file))
                    val key = keyOf?.invoke(entry)
                    val owner = key?.let { claimed[it] }
                    if (key != null && owner != null) {
                        LOGGER.warn(
                            "Ignoring {} from pack {}: '{}' is already described by {}. Override that file's own path instead of adding a second one.",
                            file,
                            resource.sourcePackId(),
                            key,
                            owner,
                        )
                        continue
                    }
                    // A key is claimed only after parsing succeeds, so a broken file never blocks
                    // a later one.
                    if (key != null) {
                        claimed[key] = file
                    }
                    result[id] = entry
                }
            } catch (e: SchemaException) {
                LOGGER.warn("Skipping {} from pack {}: {}", file, resource.sourcePackId(), e.message)
            } catch (e: Exception) {
                LOGGER.warn("Skipping unreadable {} from pack {}: {}", file, resource.sourcePackId(), e.toString())
            }
        }
        return result
    }

    private fun conditionsMet(json: JsonObject): Boolean {
        val conditions = json.get("fabric:load_conditions") ?: return true
        return ResourceCondition.CONDITION_CODEC.parse(JsonOps.INSTANCE, conditions)
            .getOrThrow { SchemaException("'fabric:load_conditions' is invalid: $it") }
            .test(null)
    }

    override fun apply(prepared: Map<Identifier, T>, state: PreparableReloadListener.SharedState) {
        // A reload that finds no files leaves entries empty.
        entries = prepared
        LOGGER.debug("Loaded {} entries from {}", prepared.size, directory)
    }

    private companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger("vaw/data")
    }
}
