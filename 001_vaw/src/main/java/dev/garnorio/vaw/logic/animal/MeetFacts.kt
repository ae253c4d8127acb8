package dev.garnorio.vaw.logic.animal

/** Facts gathered about one animal, for deciding whether we may steer it at all. */
data class MeetFacts(
    val named: Boolean = false,
    val tamed: Boolean = false,
    val leashed: Boolean = false,
    val riding: Boolean = false,
    val held: Boolean = false,
    val metByAnother: Boolean = false,
)
