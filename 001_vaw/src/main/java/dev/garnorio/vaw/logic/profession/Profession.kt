package dev.garnorio.vaw.logic.profession

/**
 * A villager profession known to this mod, identified by its [id] and matched to the [jobSite] block it works at.
 *
 * The twelve vanilla professions are built in; further ones can be added at runtime through [register].
 */
class Profession private constructor(
        val id: String,
        val jobSite: String = id,
        val makesGear: Boolean = false,
        val armoryOptional: Boolean = false,
        /** Which kind of gear it makes, if any. */
        val gearSide: GearSide? = null,
        val armorStandArms: Boolean = false,
) {
    // Identity is the handle: equality stays reference-based, and the id is what gets stored and compared.

    override fun toString() = id

    companion object {
        val ARMORER = Profession(
                "minecraft:armorer", makesGear = true, armoryOptional = true,
                gearSide = GearSide.ARMOUR, armorStandArms = true)
        val BUTCHER = Profession("minecraft:butcher")
        val CARTOGRAPHER = Profession("minecraft:cartographer")
        val CLERIC = Profession("minecraft:cleric")
        val FARMER = Profession("minecraft:farmer")
        val FISHERMAN = Profession("minecraft:fisherman")
        val FLETCHER = Profession("minecraft:fletcher", makesGear = true, gearSide = GearSide.WEAPON, armorStandArms = true)
        val LEATHERWORKER = Profession("minecraft:leatherworker", makesGear = true, gearSide = GearSide.ARMOUR)
        val LIBRARIAN = Profession("minecraft:librarian")
        val SHEPHERD = Profession("minecraft:shepherd")
        val TOOLSMITH = Profession("minecraft:toolsmith")
        val WEAPONSMITH = Profession("minecraft:weaponsmith", makesGear = true, gearSide = GearSide.WEAPON, armorStandArms = true)

        /**
         * This order is the starting order of entries; registered professions are appended after
         * it.
         */
        val builtIns: List<Profession> = listOf(
                ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN,
                FLETCHER, LEATHERWORKER, LIBRARIAN, SHEPHERD, TOOLSMITH, WEAPONSMITH)

        // Replaced whole by register, so every reader walks one consistent snapshot.
        @Volatile
        var entries: List<Profession> = builtIns
            private set
        @Volatile
        private var index: Map<String, Profession> = builtIns.associateBy { it.id }
        @Volatile
        private var byJobSite: Map<String, Profession> = builtIns.associateBy { it.jobSite }

        // An unknown id returns null, never a fallback.
        fun fromId(id: String): Profession? = index[id]

        /**
         * Matches jobSite exactly; for built-ins that is the same string as the id.
         */
        fun fromJobSite(poi: String): Profession? = byJobSite[poi]

        // Adds a profession at runtime; both its id and its job site must be new.
        @Synchronized
        fun register(id: String, jobSite: String = id): Profession {
            // Both checks run before any write, so a rejected registration leaves entries, index
            // and byJobSite unchanged.
            require(id !in index) { "'$id' is already a profession this mod drives" }
            require(jobSite !in byJobSite) { "'$jobSite' is already the job site of ${byJobSite[jobSite]}" }
            // Runtime professions take the constructor defaults: they make no gear, have no gear
            // side and get no armour-stand arms.
            return Profession(id, jobSite).also { p ->
                entries = entries + p
                index = index + (id to p)
                byJobSite = byJobSite + (jobSite to p)
            }
        }
    }
}
