package dev.garnorio.vaw.data

import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import org.slf4j.LoggerFactory
import java.io.InputStreamReader
import java.nio.file.Files

/**
 * The English translations of the strings the core itself writes, read from the mod's
 * language file.
 */
object English {

    private const val FILE = "assets/vaw/lang/en_us.json"

    private val LOGGER = LoggerFactory.getLogger("vaw")

    /** Read on first use. */
    private val text: Map<String, String> by lazy { read() }

    /** The English for `key`, or null when the file carries none. */
    operator fun get(key: String): String? = text[key]

    /** A translatable component that falls back to the English text where the client has no mapping for `key`. */
    fun translatable(key: String): MutableComponent = Component.translatableWithFallback(key, get(key))

    /**
     * The mod container is tried before the classpath, so its copy wins when both hold the file.
     */
    private fun read(): Map<String, String> {
        // The language file inside the mod's own container first.
        val fromMod = FabricLoader.getInstance().getModContainer("vaw")
            .flatMap { it.findPath(FILE) }
            .map { Files.newBufferedReader(it) }
            .orElse(null)

        // Otherwise as an ordinary classpath resource.
        val reader = fromMod ?: English::class.java.getResourceAsStream("/$FILE")
            ?.let { InputStreamReader(it, Charsets.UTF_8) }

        // With no file, get always returns null, so translatable gets no fallback and a client
        // lacking the mapping shows the bare key.
        if (reader == null) {
            LOGGER.warn("The core's language file {} was not found: text a vanilla client reads has no English", FILE)
            return emptyMap()
        }

        // The file must be one JSON object; a nested object as a value throws here, and use closes
        // the reader either way.
        return reader.use { r ->
            JsonParser.parseReader(r).asJsonObject.entrySet().associate { (key, value) -> key to value.asString }
        }
    }
}
