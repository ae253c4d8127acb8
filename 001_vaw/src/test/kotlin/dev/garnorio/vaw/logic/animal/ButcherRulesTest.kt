/*
 * Unit tests for plain rule functions used by the animal-keeping jobs: when to feed or cull a pen,
 * how much meat to smoke, how long an animal stays given up on, which animal comes next, and which
 * sheep a shepherd claims. The functions take counts and strings, so each case is checked directly
 * without a world.
 */
package dev.garnorio.vaw.logic.animal

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ButcherRulesTest {
    @Test
    fun `the butcher feeds a pen that can pair and culls only above the cap`() {
        // Feeding needs a pair: two ready, or one ready plus one in love. It also needs feed on
        // hand and storage not blocked, and it needs a tool unless breedOnly is set.
        assertTrue(PopulationLoop.shouldFeed(ready = 2, inLove = 0, hasFeed = true, storageBlocked = false, hasTool = true, breedOnly = false))
        assertTrue(PopulationLoop.shouldFeed(1, 1, true, false, hasTool = false, breedOnly = true))
        assertFalse(PopulationLoop.shouldFeed(1, 0, true, false, true, false))
        assertFalse(PopulationLoop.shouldFeed(2, 0, hasFeed = false, storageBlocked = false, hasTool = true, breedOnly = false))
        assertFalse(PopulationLoop.shouldFeed(2, 0, true, storageBlocked = true, hasTool = true, breedOnly = false))
        assertFalse(PopulationLoop.shouldFeed(2, 0, true, false, hasTool = false, breedOnly = false))
        // Culling starts only strictly above the cap, 6 against a cap of 5, and needs a tool.
        assertFalse(PopulationLoop.shouldCull(5, cap = 5, hasTool = true))
        assertTrue(PopulationLoop.shouldCull(6, cap = 5, hasTool = true))
        assertFalse(PopulationLoop.shouldCull(6, cap = 5, hasTool = false))
    }

    @Test
    fun `fresh meat is smoked up to the share, counting what is already smoked`() {
        // The expected values fit the rule that smoked meat should reach share of all meat. Here
        // (2 + 3 + 5) × 0.5 = 5, minus the 2 already smoked, gives 3. With 8 of 10 smoked the
        // target is passed, so 0. A share of 7 would call for 14, but only the 2 fresh can be
        // smoked.
        assertEquals(3, SmokeSplit.smoked(smoked = 2, raw = 3, fresh = 5, share = 0.5))
        assertEquals(0, SmokeSplit.smoked(smoked = 8, raw = 0, fresh = 2, share = 0.5))
        assertEquals(2, SmokeSplit.smoked(smoked = 0, raw = 0, fresh = 2, share = 7.0))
    }

    @Test
    fun `an animal in reach is taken even if given up on, and giving up lasts until its end tick`() {
        val given = GivenUpAnimals<String>()
        // Given up at tick 100 for 20 ticks, the cow is off through tick 119 and free again at
        // 120.
        given.giveUp("cow", now = 100, cooldownTicks = 20)
        assertTrue(given.isOff("cow", 119))
        assertEquals(setOf("cow"), given.off(110))
        // next skips given-up animals unless the first lambda reports them in reach, so the cow is
        // picked only in the second call.
        assertEquals("pig", AnimalPick.next(listOf("cow", "pig"), { false }) { given.isOff(it, 110) })
        assertEquals("cow", AnimalPick.next(listOf("cow", "pig"), { it == "cow" }) { given.isOff(it, 110) })
        assertFalse(given.isOff("cow", 120))
        assertEquals(emptySet<String>(), given.off(120))
    }

    @Test
    fun `a shepherd claims up to eight sheep, one of each colour, none leashed, marked or another's`() {
        val sheep = listOf(
            SheepInRange("a", "white", false), SheepInRange("b", "white", false), SheepInRange("c", "red", false),
            SheepInRange("d", "blue", markedForCull = true), SheepInRange("e", "green", false, leashed = true),
            SheepInRange("f", "black", false),
        )
        // With no claims held, the shepherd takes one free, unleashed, unmarked sheep per colour.
        // b loses to a as a second white, d is marked, e is leashed and f belongs to another.
        assertEquals(setOf("a", "c"), ShepherdClaims.refill(emptySet(), sheep, claimedByOthers = setOf("f")))
        // A held claim is kept even when marked, and it takes its colour's slot.
        assertEquals(setOf("d", "a", "c", "f"), ShepherdClaims.refill(setOf("d", "zz"), sheep))
        // max caps the count, and the first fitting sheep in the list wins.
        assertEquals(setOf("a"), ShepherdClaims.refill(emptySet(), sheep, max = 1))
    }
}
