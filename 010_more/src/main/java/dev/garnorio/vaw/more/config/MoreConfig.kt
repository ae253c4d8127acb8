/*
 * Keeps the current settings in one volatile values field. load resolves the file in the given
 * directory, reads it against the keys in ALL and assigns the result to values. get reads a key
 * from whichever values object is current, and setForTesting replaces values with one built from
 * it by with. Until load runs, values wraps an empty map.
 */
package dev.garnorio.vaw.more.config

import dev.garnorio.vaw.config.ConfigFile
import dev.garnorio.vaw.config.ConfigKey
import dev.garnorio.vaw.config.ConfigValues
import java.nio.file.Path

/**
 * More Villagers at Work's own configuration, in `vaw-more.json5`.
 */
object MoreConfig {

    const val FILE_NAME = "vaw-more.json5"

    /**
     * The header handed to the config file.
     */
    private const val HEADER =
        "More Villagers at Work: configuration.\n" +
            "JSON5-style: comments are allowed. Missing keys are restored with their defaults.\n" +
            "Every option is described at https://vaw-docs.example/customization/configuration.html"

    val CHEF_MILKING_RANGE =
        ConfigKey.int(
            name = "chefMilkingRange",
            default = 48,
            range = 1..64,
            comment = "How far, in blocks, from its cabinet the Chef looks for a cow, goat or mooshroom to milk: a box\n" +
                "this far each way, above and below as well as around, as a butcher's around its smoker.\n" +
                "Vanilla pathfinding fails quietly on long routes, so raise it past 48 with care.",
        )

    /**
     * Only the keys in this list are passed to ConfigFile.load.
     */
    private val ALL: List<ConfigKey<Int>> = listOf(CHEF_MILKING_RANGE)

    /**
     * Volatile, so a value assigned by load on one thread is seen by get on others.
     */
    @Volatile
    var values: ConfigValues = ConfigValues(emptyMap())
        private set

    /**
     * Reads the config file in [configDir].
     */
    fun load(configDir: Path) {
        val path = configDir.resolve(FILE_NAME)
        values = ConfigFile.load(path, HEADER, ALL)
    }

    /**
     * Each call reads values afresh, so two calls may see results from different loads.
     */
    operator fun <T : Any> get(key: ConfigKey<T>): T = values[key]

    /**
     * Swaps in a replacement value, for tests.
     */
    fun <T : Any> setForTesting(key: ConfigKey<T>, value: T) {
        values = values.with(key, value)
    }
}
