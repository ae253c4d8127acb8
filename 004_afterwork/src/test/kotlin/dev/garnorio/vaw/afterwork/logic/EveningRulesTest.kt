/*
 * Pins down the after-work rules by calling them directly with plain numbers, so no world or
 * entity is needed. The rules covered are the evening and night hours on the day clock, each
 * villager's bedtime and sleep detection, how dinner food is capped and loaves are baked, and the
 * campfire sides. The tests also cover bed neighbours and breeding checks, who sits across a
 * table, where the next plate goes, how far a head may turn, and the weighted pick of set places.
 */
package dev.garnorio.vaw.afterwork.logic

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EveningRulesTest {
    @Test
    fun `the evening runs from the end of work to bedtime, for idle villagers or a meeting`() {
        // At 9_000 an idle villager is in its evening, but a villager that is not idle is not.
        assertTrue(EveningHours.evening(meeting = false, idle = true, dayTime = 9_000))
        assertFalse(EveningHours.evening(meeting = false, idle = false, dayTime = 9_000))
        // A meeting makes 3_000 count as evening even for a villager that is not idle.
        assertTrue(EveningHours.evening(meeting = true, idle = false, dayTime = 3_000))
        assertFalse(EveningHours.evening(meeting = false, idle = true, dayTime = 12_000))
        // Clocks wrap by the day, also below zero.
        assertTrue(EveningHours.evening(false, true, 24_000L * 5 + 10_000))
        // Because the clock wraps by the day, -1 reads as 23_999, which counts as night.
        assertTrue(EveningHours.night(-1))
        assertTrue(EveningHours.workingHours(2_000))
        assertFalse(EveningHours.workingHours(9_000))
    }

    @Test
    fun `each villager has its own bedtime, and a clock jump from night to morning means it slept through`() {
        // The bedtime comes from the seed and falls between 12_000 and 13_200. Asking with the
        // same seed at another evening time gives the same value.
        val bedtime = EveningHours.ownBedtime(seed = 7, dayTime = 10_000)
        assertTrue(bedtime in 12_000..13_200)
        assertEquals(bedtime, EveningHours.ownBedtime(seed = 7, dayTime = 11_000))
        // The result is true only while the clock is strictly before the bedtime: 12_000 against
        // 12_001 is true, but equal times are false.
        assertTrue(EveningHours.upLate(12_000, bedtime = 12_001))
        assertFalse(EveningHours.upLate(12_001, bedtime = 12_001))
        // The clock goes from 13_000 at night to 1_000 the next morning, so the villager slept
        // through. A 10-tick step, or a daytime step, does not count.
        assertTrue(EveningHours.sleptThrough(last = 13_000, now = 24_000 + 1_000))
        assertFalse(EveningHours.sleptThrough(last = 13_000, now = 13_010))
        assertFalse(EveningHours.sleptThrough(last = 5_000, now = 6_000))
    }

    @Test
    fun `dinner keeps food up to the cap and bakes the loaves there is room and wheat for`() {
        // Bread adds up to 5 + 4 = 9 and is cut to the cap of 7. Beef does not appear in the
        // result.
        assertEquals(mapOf("bread" to 7), EveningShare.split(listOf("bread" to 5, "bread" to 4, "beef" to 3), cap = 7))
        assertEquals(emptyMap<String, Int>(), EveningShare.split(listOf("bread" to 5), cap = 0))
        // With 3 already shared under a cap of 10 there is room for 7, so the expected 2 loaves
        // are bounded by the 7 wheat, not by the room.
        assertEquals(2, EveningShare.loaves(shared = 3, cap = 10, wheat = 7))
        // Sharing 12 already exceeds the cap of 10, so no loaf is baked even with 9 wheat.
        assertEquals(0, EveningShare.loaves(shared = 12, cap = 10, wheat = 9))
        // For every facing, sideOf undoes slotOn.
        for (facing in 0..3) for (side in 0..3) assertEquals(side, CampfireSides.sideOf(CampfireSides.slotOn(side, facing), facing))
        assertEquals(3, CampfireSides.slotOn(0, 1))
    }

    @Test
    fun `two well-fed adults in side-by-side beds may have a child`() {
        val bed = Beds.Bed(0, 64, 0, facing = 0)
        assertEquals(listOf(Beds.Bed(-1, 64, 0, 0), Beds.Bed(1, 64, 0, 0)), Beds.besides(bed))
        assertTrue(Beds.sideBySide(bed, Beds.Bed(1, 64, 0, 0)))
        assertFalse(Beds.sideBySide(bed, Beds.Bed(1, 64, 0, 2)))
        assertFalse(Beds.sideBySide(bed, Beds.Bed(0, 64, 1, 0)))
        // A second value of 12 is enough and 11 is not. A first value of 100 is refused even with
        // 12.
        assertTrue(Breeding.mayBreed(Breeding.Parent(0, 12), Breeding.Parent(0, 20)))
        assertFalse(Breeding.mayBreed(Breeding.Parent(0, 11), Breeding.Parent(0, 20)))
        assertFalse(Breeding.mayBreed(Breeding.Parent(100, 12), Breeding.Parent(0, 20)))
        assertTrue(Breeding.hungry(11))
        // The roll succeeds only when it is strictly below the chance.
        assertTrue(Breeding.rolls(0.2, 0.3))
        assertFalse(Breeding.rolls(0.3, 0.3))
    }

    @Test
    fun `diners sit across the table, plates spread out, and heads stay turned to the table`() {
        val from = TablePlaces.Pos(0, 64, 0)
        val others = setOf(TablePlaces.Pos(1, 64, 0), TablePlaces.Pos(0, 64, 2), TablePlaces.Pos(-2, 64, 0))
        val room = setOf(TablePlaces.Pos(0, 64, 1))
        // A neighbour two blocks off counts only when the block between is in the room: (0,64,1)
        // is in the room but (-1,64,0) is not.
        assertEquals(listOf(TablePlaces.Pos(1, 64, 0), TablePlaces.Pos(0, 64, 2)), TablePlaces.across(from, { it in others }) { it in room })
        assertTrue(TablePlaces.fits(top = 1.0, seatHeight = 0.5))
        assertFalse(TablePlaces.fits(top = 1.0, seatHeight = 0.8))
        val free = listOf(TablePlaces.Pos(1, 0, 0), TablePlaces.Pos(4, 0, 0), TablePlaces.Pos(-4, 0, 0))
        // (1,0,0) sits next to the plate already out. (4,0,0) and (-4,0,0) are equally far from
        // it, and the expected pick is the one beside the setter at (-5,0,0).
        assertEquals(TablePlaces.Pos(-4, 0, 0), MealSpread.next(free, listOf(TablePlaces.Pos(0, 0, 0)), setter = TablePlaces.Pos(-5, 0, 0)))
        assertNull(MealSpread.next(emptyList(), emptyList(), from))
        // 320 reads as -40, which is 50 degrees off the table at 10, so the head is held 30
        // degrees off: 10 - 30 = -20. 90 gives 10 + 30 = 40.
        assertEquals(-20f, TableFacing.head(head = 320f, table = 10f))
        assertEquals(40f, TableFacing.head(head = 90f, table = 10f))
        // 350 reads as -10, only 20 degrees off, so it is kept.
        assertEquals(-10f, TableFacing.head(head = 350f, table = 10f))
    }

    @Test
    fun `set places draw the hungry, and well-fed eaters stop after two portions`() {
        // The weights total 5.25, and 0.5 × 5.25 = 2.625 passes the running sums 1 and 1.25, so
        // index 2 is chosen.
        assertEquals(2, SetPlaces.pick(listOf(1.0, 0.25, 4.0), 0.5))
        // A draw just under 1 still lands on the last weighted entry, not on the trailing zero.
        assertEquals(2, SetPlaces.pick(listOf(1.0, 0.0, 4.0, 0.0), 0.9999999999))
        assertEquals(1, SetPlaces.pick(listOf(0.0, 1.0), 0.0))
        assertThrows(IllegalArgumentException::class.java) { SetPlaces.pick(emptyList(), 0.5) }
        assertEquals(SetPlaces.HUNGRY, SetPlaces.weight(setPlace = true, hungry = true))
        assertEquals(SetPlaces.WELL_FED, SetPlaces.weight(setPlace = true, hungry = false))
        // A place that is not set weighs ORDINARY whether or not the diner is hungry.
        assertEquals(SetPlaces.ORDINARY, SetPlaces.weight(setPlace = false, hungry = true))
        assertTrue(SetPlaces.takesAnother(hungry = false, eatenWellFed = 1))
        // A well-fed eater stops after two portions unless nobody is hungry.
        assertFalse(SetPlaces.takesAnother(hungry = false, eatenWellFed = 2))
        assertTrue(SetPlaces.takesAnother(hungry = false, eatenWellFed = 2, nobodyHungry = true))
    }
}
