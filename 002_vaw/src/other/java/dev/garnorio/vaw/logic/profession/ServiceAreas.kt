package dev.garnorio.vaw.logic.profession

/**
 * The radius of the area a job works, keyed by block id, with a default per workstation block and
 * the workstation each such profession works at.
 */
object ServiceAreas {
    const val COMPOSTER = "minecraft:composter"
    const val SMOKER = "minecraft:smoker"
    const val LOOM = "minecraft:loom"
    const val BARREL = "minecraft:barrel"

    /** Default radius per workstation block. */
    val DEFAULTS =
        mapOf(
            COMPOSTER to 4,
            SMOKER to 16,
            LOOM to 16,
            BARREL to 8,
        )

    /**
     * Allowed radii, 1 to 64 inclusive; every default falls inside.
     */
    val RANGE = 1..64

    private val WORKSTATIONS =
        mapOf(
            Profession.FARMER to COMPOSTER,
            Profession.BUTCHER to SMOKER,
            Profession.SHEPHERD to LOOM,
            Profession.FISHERMAN to BARREL,
        )

    /**
     * The area's radius: the configured one for [block], else its default, else the configured or
     * default radius of the workstation [profession] works at.
     */
    fun of(
        configured: Map<String, Int>,
        block: String,
        profession: Profession,
    ): Int {
        // A configured radius for the block overrides its default.
        configured[block]?.let { return it }
        DEFAULTS[block]?.let { return it }
        // Throws for a block with no default when the profession, such as LIBRARIAN, has no listed
        // workstation.
        val vanilla = WORKSTATIONS[profession] ?: error("$profession works no area")
        // getValue cannot fail here, since every listed workstation is a DEFAULTS key.
        return configured[vanilla] ?: DEFAULTS.getValue(vanilla)
    }
}
