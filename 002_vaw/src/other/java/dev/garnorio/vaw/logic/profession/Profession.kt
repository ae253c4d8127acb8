package dev.garnorio.vaw.logic.profession

/**
 * The villager job a worker can hold. The [id] is the `minecraft:` profession id, and [fromId] looks
 * a profession up by it.
 */
enum class Profession(
    val id: String,
    /** Whether this job makes gear. */
    val makesGear: Boolean = false,
    /** Whether the armory is optional for this job. */
    val armoryOptional: Boolean = false,
    /** Which side of gear this job makes, if any. */
    val gearSide: GearSide? = null,
    /** Whether armour stands for this job show arms. */
    val armorStandArms: Boolean = false,
) {
    /**
     * ARMORER alone has an optional armory. ARMORER, FLETCHER and WEAPONSMITH show arms, but
     * LEATHERWORKER does not.
     */
    ARMORER("minecraft:armorer", makesGear = true, armoryOptional = true, gearSide = GearSide.ARMOUR, armorStandArms = true),
    BUTCHER("minecraft:butcher"),
    CARTOGRAPHER("minecraft:cartographer"),
    CLERIC("minecraft:cleric"),
    FARMER("minecraft:farmer"),
    FISHERMAN("minecraft:fisherman"),
    FLETCHER("minecraft:fletcher", makesGear = true, gearSide = GearSide.WEAPON, armorStandArms = true),
    LEATHERWORKER("minecraft:leatherworker", makesGear = true, gearSide = GearSide.ARMOUR),
    LIBRARIAN("minecraft:librarian"),
    SHEPHERD("minecraft:shepherd"),
    TOOLSMITH("minecraft:toolsmith"),
    WEAPONSMITH("minecraft:weaponsmith", makesGear = true, gearSide = GearSide.WEAPON, armorStandArms = true),
    ;

    companion object {
        /**
         * Built once from entries. Ids must stay unique, or associateBy keeps only the last entry
         * with that id.
         */
        private val index = entries.associateBy { it.id }

        /**
         * Returns null for any id not listed here.
         */
        fun fromId(id: String): Profession? = index[id]
    }
}
