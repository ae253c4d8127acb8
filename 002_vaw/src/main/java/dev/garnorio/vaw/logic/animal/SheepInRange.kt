package dev.garnorio.vaw.logic.animal

/**
 * One sheep observed within range: just the facts the claim allocator needs, so it stays
 * pure and testable without entity instances.
 *
 * [leashed] sheep are never claimed.
 */
data class SheepInRange(
    val id: String,
    val colour: String,
    val markedForCull: Boolean,
    val leashed: Boolean = false,
)
