package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.order.RestockLimits

/**
 * Pure helpers for moving carried items into a shelf: how much fits, whether a delivery should
 * set out now, and how much of what is carried is free to deposit.
 */
object PantryRoom {
    private const val CATCH = 3397144341L
    private const val FISH = 2685821657736338717L

    /** Room left in one slot: the stack's spare, capped by the free space, never below zero. */
    fun room(stackSize: Int, held: Int, space: Int): Int =
        minOf(stackSize - held, space).coerceAtLeast(0)

    /**
     * Should this delivery be dispatched now rather than waiting for more?
     *
     * Never without something carried and some room for it. A full inventory, the end of the
     * shift or [anyLoad] send it out right away; otherwise the part that fits has to reach the
     * floor, capped by the room. The floor is [load], or the default minimum order for
     * [stackSize] when [load] is null.
     */
    fun setsOut(
        carried: Int, room: Int, stackSize: Int,
        full: Boolean, endOfShift: Boolean, anyLoad: Boolean = false, load: Int? = null,
    ): Boolean {
        // Checked before the flags, so a full inventory or the end of the shift never sends out an
        // empty or unplaceable load.
        if (carried <= 0 || room <= 0) return false
        if (full || endOfShift || anyLoad) return true
        // The room caps the floor too, so a shelf with little space still gets filled: carried 10,
        // room 4 and floor 16 give 4 >= 4, so it sets out.
        return minOf(carried, room) >= minOf(room, load ?: RestockLimits.defaultMinOrder(stackSize))
    }

    /**
     * What to move into the shelf: everything carried, minus what is kept for making and minus
     * what is already ordered. Clamped at zero.
     */
    fun forMaking(carried: Int, kept: Int, ordered: Int): Int =
        (carried - kept - ordered).coerceAtLeast(0)

    /**
     * How many of [count] coin flips, seeded by [seed] and the flip's index, come up heads.
     * The same seed always gives the same result.
     */
    fun forTheChef(seed: Long, count: Int): Int {
        var n = 0
        // Each index gets its own mixed input, and only the low bit counts as heads; a count of
        // zero or less gives zero.
        for (i in 0 until count) if (mix(seed xor CATCH xor (i * FISH)) and 1L == 1L) n++
        return n
    }

    /** splitmix64. */
    private fun mix(seed: Long): Long {
        var z = seed + -7046029254386353131L
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        return z xor (z ushr 31)
    }
}
