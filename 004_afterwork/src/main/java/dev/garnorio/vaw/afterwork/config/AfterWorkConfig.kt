/*
 * Declares the after-work settings as typed keys, each with a default and an allowed range, and
 * loads them from a JSON5 file in the config directory. Two keys migrate values from older key
 * names. An old number still equal to its former default moves to the new default, while any other
 * number is kept. All values live in one volatile ConfigValues snapshot. Load or a test override
 * replaces it whole, so a reader sees either the old snapshot or the new one. Until load runs, the
 * snapshot is empty.
 */
package dev.garnorio.vaw.afterwork.config

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import dev.garnorio.vaw.config.ConfigFile
import dev.garnorio.vaw.config.ConfigKey
import dev.garnorio.vaw.config.ConfigValues
import java.nio.file.Path

object AfterWorkConfig {
    const val FILE_NAME: String = "vaw-after-work.json5"

    private const val HEADER = """Villagers after Work: configuration.
JSON5-style: comments are allowed. Missing keys are restored with their defaults.
Every option is described at https://mod-docs.example/vaw-public/customization/configuration.html"""

    val AFTER_WORK_RANGE = ConfigKey.int(
        "afterWorkRange", 32, 8..64,
        """How far from itself, in blocks, a villager looks after work for campfires, jukeboxes, bells,
cushions and seats. Each of those is a place of its own; there is no area to set up.""",
    )

    /**
     * Migration example: an eveningLightRange of 8 becomes 6, while 12 is kept as 12. A missing or
     * non-numeric old value gives null from the lambda.
     */
    val INDOOR_LIGHT_RANGE = ConfigKey.int(
        "indoorLightRange", 6, 1..32,
        """How far from a dinner campfire, or a seat at a table or around a campfire, a candle or lamp with
a roof over it may be and still be the village's: lit as work ends and put out at bedtime.
Short, so the lights in your own house next door are left as you set them.""",
    ).replacing(listOf("eveningLightRange")) { file: JsonObject ->
        // A numeric old setting still at the former default of 8 takes the new default
        // of 6; any other number is kept as it was.
        file.get("eveningLightRange")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.let { if (it.asInt == OLD_INDOOR_DEFAULT) JsonPrimitive(6) else it }
    }

    val OUTDOOR_LIGHT_RANGE = ConfigKey.int(
        "outdoorLightRange", 16, 1..32,
        """How far from a dinner campfire, or a seat at a table or around a campfire, a lamp under the
open sky may be and still be the village's: the lamps about the village, lit after work.""",
    )

    val WINDOW_RANGE = ConfigKey.int(
        "windowRange", 6, 1..16,
        """How far from its bed a shutter or blind may be and still be a villager's to close before bed
and open in the morning.""",
    )

    val MUSIC_GATHERERS = ConfigKey.int(
        "musicGatherers", 6, 1..64,
        """How many villagers at most stand about a playing jukebox. Once every seat, campfire side, the
jukebox and the bell are full, the rest go to whichever of the jukebox and the bell has fewer.""",
    )

    val BELL_GATHERERS = ConfigKey.int(
        "bellGatherers", 6, 1..64,
        """How many villagers at most stand about a bell. Once every seat, campfire side, the jukebox and
the bell are full, the rest go to whichever of the jukebox and the bell has fewer.""",
    )

    /**
     * Migration example: an eveningFoodKept of 32 becomes DINNER_DEFAULT (8), while 16 stays 16.
     * The key's literal default of 8 and DINNER_DEFAULT must be changed together.
     */
    val DINNER_FOOD_KEPT = ConfigKey.int(
        "dinnerFoodKept", 8, 0..64,
        """How much food a butcher, fisherman or farmer keeps for dinner: it cooks it on the campfires,
and the farmer throws what it cannot cook to villagers short of food. Everything else it
carries but its tools goes to storage when work ends, and every other worker stores its
food then. 0 keeps nothing, so nobody cooks at dinner and the farmer shares nothing.""",
    ).replacing(listOf("eveningFoodKept")) { file: JsonObject ->
        // A numeric old setting still at the former default takes the new one; any other
        // number is kept as it was.
        file.get("eveningFoodKept")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.let { if (it.asInt == OLD_DINNER_DEFAULT) JsonPrimitive(DINNER_DEFAULT) else it }
    }

    /**
     * These are const vals, so the migration lambdas above can use them even though they are
     * declared later in the object.
     */
    private const val DINNER_DEFAULT = 8

    /**
     * The former dinnerFoodKept default; only an old value exactly equal to it is replaced.
     */
    private const val OLD_DINNER_DEFAULT = 32

    /**
     * The former indoor light default, compared against eveningLightRange during migration.
     */
    private const val OLD_INDOOR_DEFAULT = 8


    val BEDTIME_BREEDING = ConfigKey.bool(
        "bedtimeBreeding", true,
        """Villagers have children only at night, two well-fed villagers in beds side by side.
Off, villagers breed as they do without the mod, and under MCA Reborn as MCA has them.
Turn it off to keep a villager breeder working.""",
    )

    val BEDTIME_BREEDING_CHANCE = ConfigKey.double(
        "bedtimeBreedingChance", 0.2, 0.0..1.0,
        "The chance each night that such a pair has a child.",
    )

    /**
     * Only the keys in this list are handed to ConfigFile.load, so a new key must be added here as
     * well as declared.
     */
    private val ALL: List<ConfigKey<*>> = listOf(
        AFTER_WORK_RANGE,
        INDOOR_LIGHT_RANGE,
        OUTDOOR_LIGHT_RANGE,
        WINDOW_RANGE,
        MUSIC_GATHERERS,
        BELL_GATHERERS,
        DINNER_FOOD_KEPT,
        BEDTIME_BREEDING,
        BEDTIME_BREEDING_CHANCE,
    )

    /**
     * Volatile, so a snapshot assigned on one thread is visible to reads on other threads.
     */
    @Volatile
    var values: ConfigValues = ConfigValues(emptyMap())
        private set

    fun load(configDir: Path) {
        // Replaces the whole snapshot with what ConfigFile.load returns for ALL under FILE_NAME.
        values = ConfigFile.load(configDir.resolve(FILE_NAME), HEADER, ALL)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(key: ConfigKey<T>): T = values[key] as T

    fun <T : Any> setForTesting(key: ConfigKey<T>, value: T) {
        // Replaces the snapshot with values.with(key, value); every later get sees the change.
        values = values.with(key, value)
    }
}
