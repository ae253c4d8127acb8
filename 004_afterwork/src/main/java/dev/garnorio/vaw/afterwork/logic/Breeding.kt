package dev.garnorio.vaw.afterwork.logic

/** Breeding rules for villagers. */
object Breeding {
    /** Food level at which a villager counts as well fed. */
    const val WELL_FED = 12

    const val MEAL = 12

    const val PARENT_COOLDOWN_AGE = 6000

    /** Age a newborn villager starts at. */
    const val CHILD_AGE = -24000

    data class Parent(val age: Int, val foodLevel: Int)

    /**
     * A food level of exactly WELL_FED counts as fed, and hungry is its exact negation, so 11 is
     * hungry.
     */
    fun wellFed(foodLevel: Int): Boolean = foodLevel >= WELL_FED
    fun hungry(foodLevel: Int): Boolean = !wellFed(foodLevel)

    /** Both parents must be at age zero and well fed. */
    fun mayBreed(first: Parent, second: Parent): Boolean =
        first.age == 0 && second.age == 0 && wellFed(first.foodLevel) && wellFed(second.foodLevel)

    /** Whether [roll] falls under [chance]. */
    fun rolls(roll: Double, chance: Double): Boolean = roll < chance
}
