package dev.garnorio.vaw.logic.process

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Sizes the fuel a furnace is fed, against what is queued in it and the fuel
 * it already holds.
 *
 * Fuel is counted in ticks, and turned into pieces of fuel only when deciding
 * how many pieces to add.
 */
object FurnaceFuel {

    /** How many ticks of fuel are needed to finish [items] more items, less progress already made on the current one. */
    fun needed(load: FurnaceLoad, items: Int): Int {
        if (items <= 0) return 0
        val cook = items * load.cookTicks
        // Progress is credited for at most one item, so a done beyond cookTicks is not counted
        // twice. E.g. cookTicks 200, done 50, 3 items gives 550.
        return maxOf(0, cook - load.done.coerceAtMost(load.cookTicks))
    }

    /**
     * How many pieces of fuel ([fuelTicks] ticks each, [available] on hand) to
     * add, given what already burns: enough to finish as many queued items as
     * the fuel on hand could finish, or none if that finishes nothing more than
     * the fuel held already does.
     *
     * Rounded up to whole pieces.
     */
    fun toAdd(load: FurnaceLoad, fuelTicks: Int, available: Int): Int {
        // This also keeps fuelTicks positive for the division in ceilDiv.
        if (fuelTicks <= 0 || available <= 0 || load.queued <= 0) return 0
        val finished = finishes(load, load.fuelled)
        val reach = finishable(load, fuelTicks, available)
        // If the whole stock finishes no more items than the held fuel does, added pieces would
        // burn without output.
        if (reach <= finished) return 0
        // E.g. cookTicks 200, done 0, fuelled 100, 3 queued, pieces of 1600: 500 more ticks are
        // needed, so one piece.
        return ceilDiv(needed(load, reach) - load.fuelled, fuelTicks)
    }

    /**
     * Whether the fuel held plus all [available] pieces of [fuelTicks] ticks
     * would finish one more input than is queued.
     */
    fun takesOneMore(load: FurnaceLoad, fuelTicks: Int, available: Int): Boolean =
        load.fuelled + maxOf(0, fuelTicks) * maxOf(0, available) >= needed(load, load.queued + 1)

    /** How many of the next [upTo] inputs beyond those queued the fuel already held would also finish. */
    fun takesMore(load: FurnaceLoad, upTo: Int): Int {
        var more = 0
        // Stops at upTo even when the fuel would cover more.
        while (more < upTo && load.fuelled >= needed(load, load.queued + more + 1)) {
            more++
        }
        return more
    }

    /** How many queued items the fuel held plus [available] pieces of [fuelTicks] ticks would finish. */
    fun finishable(load: FurnaceLoad, fuelTicks: Int, available: Int): Int =
        finishes(load, load.fuelled + maxOf(0, fuelTicks) * maxOf(0, available))

    /** How many of the queued items [ticks] of fuel would finish; all of them if cooking takes no time. */
    private fun finishes(load: FurnaceLoad, ticks: Int): Int {
        // Also guards the division by cookTicks below.
        if (load.cookTicks <= 0) return load.queued
        val cook = ticks + load.done.coerceAtMost(load.cookTicks)
        return (cook / load.cookTicks).coerceIn(0, load.queued)
    }

    private fun ceilDiv(a: Int, b: Int): Int = if (a <= 0) 0 else (a + b - 1) / b
}
