package dev.garnorio.vaw.logic.binding

/** What a bound chest does for its station. */
enum class ChestRole { ARMORY, TERMINAL, BUFFER }
