package dev.garnorio.vaw.logic.profession

/**
 * The worksite blocks with a service area, and how far that area reaches.
 *
 * A worksite is an opaque block id here. Configured values win over the built-in [DEFAULTS].
 */
object ServiceAreas {
    const val COMPOSTER = "minecraft:composter"

    const val SMOKER = "minecraft:smoker"
    const val LOOM = "minecraft:loom"
    const val BARREL = "minecraft:barrel"

    val DEFAULTS: Map<String, Int> = linkedMapOf(
            COMPOSTER to 4,
            SMOKER to 16,
            LOOM to 16,
            BARREL to 8,
    )

    val RANGE = 1..64

    // The vanilla station each area-working profession uses.
    private val WORKSTATIONS: Map<Profession, String> = mapOf(
            Profession.FARMER to COMPOSTER,
            Profession.BUTCHER to SMOKER,
            Profession.SHEPHERD to LOOM,
            Profession.FISHERMAN to BARREL,
    )

    /**
     * Lookup order: configured block, default block, then the profession's station, configured
     * before default. With an empty config, BUTCHER at an unknown block gets 16.
     */
    fun of(configured: Map<String, Int>, block: String, profession: Profession): Int {
        configured[block]?.let { return it }
        DEFAULTS[block]?.let { return it }
        // Unknown block: fall back to the area of the profession's vanilla station.
        val station = WORKSTATIONS[profession] ?: error("$profession works no area")
        return configured[station] ?: DEFAULTS.getValue(station)
    }
}
