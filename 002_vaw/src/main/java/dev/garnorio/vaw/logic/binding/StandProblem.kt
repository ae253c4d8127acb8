package dev.garnorio.vaw.logic.binding

/** Why an armour stand next to a station could not be bound. A station with no stand
 *  around it never gets one of these. */
enum class StandProblem { AMBIGUOUS_STANDS, SHARED_STAND }
