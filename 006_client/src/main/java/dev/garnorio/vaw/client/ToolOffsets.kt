/*
 * Loads the client's tool placement from a JSON file in the config directory and publishes it
 * through current. load parses the file when it exists, writes a vanilla template when it is
 * absent, and falls back to VANILLA on any exception. parse maps a named preset, or a custom block
 * of position, rotation and scale, to a ToolOffset.
 */
package dev.garnorio.vaw.client

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

object ToolOffsets {
    private val LOGGER = LoggerFactory.getLogger("vaw/client")
    private const val FILE_NAME = "villagers-at-work-client.json"

    /** The tool as vanilla holds it: no offset, no rotation, full scale. */
    val VANILLA = ToolOffset(0f, 0f, 0f, 0f, 0f, 0f, 1f)

    /** The old crossed-arms custom offsets, which are read as [VANILLA]. */
    private val CROSSED_ARMS =
        ToolOffset(0f, 0.22f, -0.3f, 200f, 35f, 0f, 0.85f)

    /**
     * Only "vanilla" is listed, so any preset name other than "custom" logs a warning and yields
     * VANILLA.
     */
    private val PRESETS = mapOf(
        "vanilla" to VANILLA,
    )

    /** Replaced as one whole value by [load]. */
    @Volatile
    var current: ToolOffset = VANILLA
        /**
         * Only load assigns this.
         */
        private set

    internal fun read(json: String) = parse(JsonParser.parseString(json).asJsonObject)

    fun load(configDir: Path) {
        val file = configDir.resolve(FILE_NAME)
        current = try {
            if (Files.exists(file)) {
                parse(JsonParser.parseString(Files.readString(file)).asJsonObject)
            } else {
                // The written template selects the vanilla preset, so the next load also yields
                // VANILLA.
                VANILLA.also { write(file) }
            }
        } catch (e: Exception) {
            LOGGER.warn("Unreadable {}, using the vanilla preset: {}", file, e.toString())
            VANILLA
        }
    }

    private fun parse(json: JsonObject): ToolOffset {
        // An absent preset key counts as vanilla.
        val preset = json.get("preset")?.asString ?: "vanilla"
        if (preset != "custom") {
            return PRESETS[preset] ?: VANILLA.also { LOGGER.warn("Unknown preset '{}', using vanilla", preset) }
        }
        // A missing custom object gives VANILLA, while missing arrays, short arrays or a missing
        // scale throw instead.
        val custom = json.getAsJsonObject("custom") ?: return VANILLA
        val position = custom.getAsJsonArray("position")
        val rotation = custom.getAsJsonArray("rotation")
        // Equality covers all seven floats, so only a file whose values exactly equal CROSSED_ARMS
        // is swapped for VANILLA.
        val offset = ToolOffset(
            position[0].asFloat, position[1].asFloat, position[2].asFloat,
            rotation[0].asFloat, rotation[1].asFloat, rotation[2].asFloat,
            custom["scale"].asFloat,
        )
        // Files written with the old crossed-arms defaults get the tool in the hand instead.
        if (offset == CROSSED_ARMS) {
            LOGGER.info("The custom offsets are the old crossed-arms defaults; the tool sits in the hand instead")
            return VANILLA
        }
        return offset
    }

    private fun write(file: Path) {
        val root = JsonObject().apply {
            addProperty(
                "_comment",
                "preset: vanilla or custom. custom: position in blocks, rotation in degrees (x, y, z), scale. See https://vaw-docs.example/customization/configuration.html",
            )
            addProperty("preset", "vanilla")
            add("custom", JsonObject().apply {
                add("position", JsonArray().apply { add(VANILLA.x); add(VANILLA.y); add(VANILLA.z) })
                add("rotation", JsonArray().apply { add(VANILLA.rotX); add(VANILLA.rotY); add(VANILLA.rotZ) })
                addProperty("scale", VANILLA.scale)
            })
        }
        // Failures to create the directory or write the file are dropped, so load still returns
        // VANILLA.
        runCatching {
            Files.createDirectories(file.parent)
            Files.writeString(file, GsonBuilder().setPrettyPrinting().create().toJson(root))
        }
    }
}
