package dev.garnorio.vaw.logic.animal

/** Facts about one farm animal that decide whether it may be culled or bred. */
data class AnimalFacts(
    val named: Boolean = false,
    val baby: Boolean = false,
    val leashedByAnother: Boolean = false,
    val markedForCullByAnother: Boolean = false,
    val tamed: Boolean = false,
    val wearingEquipment: Boolean = false,
    val shepherdClaimed: Boolean = false,
    val lastOfVariant: Boolean = false,
)
