package dev.garnorio.vaw.logic.requirement

/**
 * The answer to a requirement check. Sealed so callers must handle every case,
 * which keeps "what if the item is missing" an explicit decision rather than
 * an accident.
 */
sealed interface RequirementStatus {
    /** The requirement is met. */
    data object Satisfied : RequirementStatus

    /**
     * Not met. [missing] is a best-effort guess at the item that actually
     * needs to change; it is a guess, not ground truth.
     */
    data class Blocked(val missing: ItemRef) : RequirementStatus

    /**
     * Known blocked, but with nothing concrete to point at. Still a definite
     * "no".
     */
    data object BlockedGeneric : RequirementStatus
}
