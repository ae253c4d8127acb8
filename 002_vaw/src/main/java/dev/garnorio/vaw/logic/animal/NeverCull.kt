package dev.garnorio.vaw.logic.animal

/**
 * The precedence gate. Any of these facts means the animal is off the table.
 */
object NeverCull {
    /**
     * All eight flags must be false, so a default AnimalFacts() is cullable. The breedable test
     * below checks only three of them.
     */
    fun cullable(animal: AnimalFacts): Boolean = animal.run {
        !named && !baby && !leashedByAnother && !markedForCullByAnother &&
            !tamed && !wearingEquipment && !shepherdClaimed && !lastOfVariant
    }

    /** Whether the animal counts; the same test as [cullable]. */
    fun counts(animal: AnimalFacts): Boolean = cullable(animal)

    /**
     * Who may pair: an animal that is not named, not a baby and not claimed by a shepherd.
     */
    fun breedable(animal: AnimalFacts): Boolean =
        !animal.named && !animal.baby && !animal.shepherdClaimed
}
