/*
 * Tests several small rules. `SignalThrottle` limits error signals per key, `Catch.kind` picks
 * junk or fish from two numbers, and `JoblessTools` decides when a jobless villager stores carried
 * items and which slots give how many. The last test registers an add-on profession, which changes
 * `Profession.entries` for every later lookup, and checks how `ServiceAreas.of` falls back.
 */
package dev.garnorio.vaw.logic.signal

import dev.garnorio.vaw.logic.fishing.Catch
import dev.garnorio.vaw.logic.fishing.CatchKind
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.profession.ServiceAreas
import dev.garnorio.vaw.logic.tool.CarriedStack
import dev.garnorio.vaw.logic.tool.JoblessTools
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignalsTest {
    @Test
    fun `an error signal fires at most once per interval for each villager`() {
        val throttle = SignalThrottle<String>(20)
        // 119 is 19 ticks after 100, inside the interval of 20, so it is blocked. At 120 it fires
        // again, and each key keeps its own time.
        assertTrue(throttle.tryFire("v", 100))
        assertFalse(throttle.tryFire("v", 119))
        assertTrue(throttle.tryFire("w", 119))
        assertTrue(throttle.tryFire("v", 120))
        throttle.forget("v")
        // After `forget`, the key fires at 121 although only 1 tick has passed.
        assertTrue(throttle.tryFire("v", 121))
    }

    @Test
    fun `the fisherman catches junk below the junk chance and fish otherwise`() {
        // 0.05 below 0.1 gives junk. Equal values, even both 0.0, give fish.
        assertEquals(CatchKind.JUNK, Catch.kind(0.1, 0.05))
        assertEquals(CatchKind.FISH, Catch.kind(0.1, 0.1))
        assertEquals(CatchKind.FISH, Catch.kind(0.0, 0.0))
    }

    @Test
    fun `jobless villagers put away what they carry beyond what they owe, keeping food`() {
        assertTrue(JoblessTools.applies(grown = true, hasJobSite = false, workless = true, driven = false))
        assertFalse(JoblessTools.applies(grown = false, hasJobSite = false, workless = true, driven = true))
        assertTrue(JoblessTools.setsOut(jobInView = false, workingHours = true, since = 0, now = JoblessTools.GRACE_TICKS))
        // Starting at 1 leaves the wait one tick short of `GRACE_TICKS`, so it does not set out.
        assertFalse(JoblessTools.setsOut(jobInView = false, workingHours = true, since = 1, now = JoblessTools.GRACE_TICKS))
        val slots = listOf(CarriedStack("wheat", 6, true), CarriedStack("wheat", 8, true), null, CarriedStack("iron_hoe", 1, false), CarriedStack("bread", 3, true))
        // Only the hoe in slot 3, whose third field is false, is stored, 1 of it. The wheat and
        // bread flagged true stay, although 14 wheat exceed the 10 owed.
        assertEquals(mapOf(3 to 1), JoblessTools.toStore(slots, mapOf("wheat" to 10)))
        val tools = listOf(CarriedStack("stone", 6, false), CarriedStack("stone", 8, false))
        // 6 + 8 = 14 stone against 10 owed leaves 4, taken from slot 1.
        assertEquals(mapOf(1 to 4), JoblessTools.toStore(tools, mapOf("stone" to 10)))
    }

    @Test
    fun `an add-on profession registers once, and its work area falls back to its station's`() {
        val beekeeper = Profession.register("test:beekeeper", "test:beehive")
        // Lookup by job site returns the very instance `register` created.
        assertSame(beekeeper, Profession.fromJobSite("test:beehive"))
        assertTrue(beekeeper in Profession.entries)
        assertThrows(IllegalArgumentException::class.java) { Profession.register("test:beekeeper", "test:other") }
        // Reusing the job-site id "minecraft:farmer" throws, and the failed call registers nothing
        // under "test:other".
        assertThrows(IllegalArgumentException::class.java) { Profession.register("test:other", "minecraft:farmer") }
        assertEquals(null, Profession.fromId("test:other"))
        // An unknown station with no entries falls back to 16 for a butcher.
        assertEquals(16, ServiceAreas.of(emptyMap(), "modded:smoker", Profession.BUTCHER))
        // The farmer's unlisted bin takes the composter's entry of 6, and its own entry of 2 wins
        // once present.
        assertEquals(6, ServiceAreas.of(mapOf(ServiceAreas.COMPOSTER to 6), "modded:bin", Profession.FARMER))
        assertEquals(2, ServiceAreas.of(mapOf("modded:bin" to 2), "modded:bin", Profession.FARMER))
        // A librarian with no matching entry throws an `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { ServiceAreas.of(emptyMap(), "modded:bin", Profession.LIBRARIAN) }
    }
}
