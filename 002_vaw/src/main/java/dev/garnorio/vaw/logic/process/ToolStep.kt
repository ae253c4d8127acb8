package dev.garnorio.vaw.logic.process

/**
 * Listed in order of preference; ToolSupply returns the first whose condition holds.
 */
enum class ToolStep {
    /** Already holding a tool. */
    KEEP,

    /** Take a spare off the shelf. */
    TAKE_FROM_SHELF,

    /** Make one. */
    MAKE,

    /** None held, none on the shelf, and none can be made. */
    NONE,
}
