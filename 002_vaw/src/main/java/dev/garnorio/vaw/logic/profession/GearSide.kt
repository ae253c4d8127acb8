package dev.garnorio.vaw.logic.profession

/**
 * Whether a profession's gear is armour or weapons.
 */
enum class GearSide {
    /**
     * Only professions with makesGear set this; the others leave gearSide null.
     */
    ARMOUR,
    WEAPON,
}
