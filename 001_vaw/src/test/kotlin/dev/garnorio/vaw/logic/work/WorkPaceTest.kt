/*
 * Checks WorkPace. Working ticks at a productivity below 1 add rest owed, and resting ticks pay it
 * down but never below zero. A break is due once the debt reaches the break length.
 */
package dev.garnorio.vaw.logic.work

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkPaceTest {
    @Test
    fun `a quarter-productive worker owes three ticks of rest per tick of work and breaks when it covers the break`() {
        var owed = 0.0
        // Ten working ticks at 0.25 add 3 each, for 30 owed.
        repeat(10) { owed = WorkPace.owedAfterTick(owed, 0.25, working = true) }
        assertEquals(30.0, owed)
        assertTrue(WorkPace.breakDue(owed, 30))
        // One resting tick takes the debt under 30, so the break is no longer due.
        owed = WorkPace.owedAfterTick(owed, 0.25, working = false)
        assertFalse(WorkPace.breakDue(owed, 30))
        // Resting from 0.5 owed ends at 0.0, not below it.
        assertEquals(0.0, WorkPace.owedAfterTick(0.5, 0.25, working = false))
    }

    @Test
    fun `full productivity owes no rest, none never works, and out-of-range values clamp`() {
        assertEquals(0.0, WorkPace.restPerWorkTick(1.0))
        assertEquals(0.0, WorkPace.restPerWorkTick(3.0))
        assertEquals(Double.POSITIVE_INFINITY, WorkPace.restPerWorkTick(-1.0))
        assertFalse(WorkPace.takesOnWork(0.0))
        assertTrue(WorkPace.takesOnWork(0.1))
    }
}
