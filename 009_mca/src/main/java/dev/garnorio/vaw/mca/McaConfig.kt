/*
 * Declares the MCA part's two keys, with their defaults, range and help text, and holds the values
 * read from vaw-mca.json5. The getters read whatever the last load produced, and before any load
 * they read ConfigValues built over an empty map.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.config.ConfigFile
import dev.garnorio.vaw.config.ConfigKey
import dev.garnorio.vaw.config.ConfigValues
import java.nio.file.Path

/** The MCA part's configuration, in `vaw-mca.json5`. */
object McaConfig {
    const val FILE_NAME = "vaw-mca.json5"

    private const val HEADER =
        "Villagers at Work for MCA: configuration.\n" +
            "JSON5-style: comments are allowed. Missing keys are restored with their defaults."

    val ARCHERS_USE_ARROWS = ConfigKey.bool(
        "archersUseArrows", true,
        "Whether archer guards shoot the arrows they carry, and fetch more from the armories, instead of\n" +
            "shooting without ever running out.",
    )

    val MOOD_PRODUCTIVITY = ConfigKey.double(
        "moodProductivity", 0.3, 0.0..1.0,
        "How much an MCA villager's mood moves its productivity: the best mood adds this much to its\n" +
            "profession's base, the worst takes it away.",
    )

    private val ALL: List<ConfigKey<*>> = listOf(ARCHERS_USE_ARROWS, MOOD_PRODUCTIVITY)

    @Volatile
    private var values: ConfigValues = ConfigValues(emptyMap())

    val archersUseArrows: Boolean get() = values[ARCHERS_USE_ARROWS]

    val moodProductivity: Double get() = values[MOOD_PRODUCTIVITY]

    fun load(configDir: Path) {
        // The file is resolved inside the given config directory, and ALL is the list of keys it
        // is loaded with.
        values = ConfigFile.load(configDir.resolve(FILE_NAME), HEADER, ALL)
    }
}
