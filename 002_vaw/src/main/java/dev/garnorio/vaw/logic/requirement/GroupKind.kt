package dev.garnorio.vaw.logic.requirement

/**
 * How the members of one requirement group combine.
 */
public enum class GroupKind {

    /** Every member is required. */
    ALL_OF,

    /** One member is required. */
    ONE_OF,

    /** At least one of all the members is required. */
    AT_LEAST_ONE_OF_ALL,

    /** Several alternative sets; the only kind that may hold more than one. */
    EXCLUSIVE_SETS,
}
