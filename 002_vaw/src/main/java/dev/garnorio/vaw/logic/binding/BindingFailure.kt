package dev.garnorio.vaw.logic.binding

/**
 * Why a bind failed; Binding.Failed carries one of these.
 */
enum class BindingFailure {
    /** More than one shelf candidate was found. */
    AMBIGUOUS_SHELVES,

    /** The shelf is shared with another binding. */
    SHARED_SHELF,
}
