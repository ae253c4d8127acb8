/*
 * Tests which chests haulers take from, when a source is worth a trip, which pending source is
 * served next, and where leftovers go. `Hauling.sources` and `worthHauling` decide whether there
 * is anything to move, and `Hauling.next` chooses among `PendingSource` entries while skipping
 * claimed positions. `DepositResolver.resolve` then walks a fixed fallback chain from station
 * chests down to `Blocked`.
 */
package dev.garnorio.vaw.logic.hauling

import dev.garnorio.vaw.logic.binding.BoundChest
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.deposit.DepositResolver
import dev.garnorio.vaw.logic.deposit.DepositTarget
import dev.garnorio.vaw.logic.deposit.StationStorage
import dev.garnorio.vaw.logic.deposit.StorageCandidate
import dev.garnorio.vaw.logic.world.Pos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class HaulingTest {
    private val container = Pos(0, 0, 0)
    /**
     * A buffer chest counts as a source. The tests contrast it with ARMORY and TERMINAL chests.
     */
    private val buffer = BoundChest(Pos(1, 0, 0), ChestRole.BUFFER)

    @Test
    fun `haulers take from the station and its buffer chests, never when there is a terminal`() {
        // The container comes first, then buffer chests. The ARMORY chest is never a source.
        assertEquals(listOf(container, buffer.pos), Hauling.sources(container, listOf(buffer, BoundChest(Pos(2, 0, 0), ChestRole.ARMORY))))
        // One TERMINAL chest in the binding list empties the whole source list, the container
        // included.
        assertEquals(emptyList<Pos>(), Hauling.sources(container, listOf(buffer, BoundChest(Pos(3, 0, 0), ChestRole.TERMINAL))))
        // Without a container, only the buffer chests are sources.
        assertEquals(listOf(buffer.pos), Hauling.sources(null, listOf(buffer)))
    }

    @Test
    fun `a source is worth hauling when a stack is full, the station has no room, or work is over`() {
        val some = Waiting(10, 64)
        assertFalse(Hauling.worthHauling(listOf(some), hasFreeSlot = true, workingHours = true))
        // `Waiting(64, 64)` is the full stack that tips the result to true. Any one of the three
        // conditions is enough.
        assertTrue(Hauling.worthHauling(listOf(some, Waiting(64, 64)), hasFreeSlot = true, workingHours = true))
        assertTrue(Hauling.worthHauling(listOf(some), hasFreeSlot = false, workingHours = true))
        assertTrue(Hauling.worthHauling(listOf(some), hasFreeSlot = true, workingHours = false))
    }

    @Test
    fun `the longest-waiting full source goes first, claimed ones are left alone`() {
        val old = PendingSource(Pos(5, 0, 0), since = 10, distance = 9.0, full = true)
        val near = PendingSource(Pos(6, 0, 0), since = 10, distance = 2.0, full = true)
        val open = PendingSource(Pos(7, 0, 0), since = 0, distance = 1.0)
        // `old` and `near` are both full and have the same `since`, so distance decides: 2.0 beats
        // 9.0. `open` is not full and loses to both even though it is nearer.
        assertEquals(near, Hauling.next(listOf(old, near, open), claimed = emptySet()))
        assertEquals(old, Hauling.next(listOf(old, near, open), claimed = setOf(near.pos)))
        // The seeded `Random(3)` makes the pick repeatable. With both full sources claimed, `open`
        // is the only one left.
        assertEquals(open, Hauling.next(listOf(old, near, open), claimed = setOf(near.pos, old.pos), Random(3)))
        // When every source is claimed, the result is `null` rather than a claimed source.
        assertNull(Hauling.next(listOf(open), claimed = setOf(open.pos)))
    }

    @Test
    fun `leftovers go to a station chest, the container, the pockets, then the nearest storage in range`() {
        val storage = listOf(
            StorageCandidate(Pos(9, 0, 0), 9.0, hasRoom = true, unreachable = false),
            StorageCandidate(Pos(4, 0, 0), 4.0, hasRoom = true, unreachable = true),
            StorageCandidate(Pos(5, 0, 0), 5.0, hasRoom = false, unreachable = false),
            StorageCandidate(Pos(7, 0, 0), 7.0, hasRoom = true, unreachable = false),
        )
        val chests = StationStorage(listOf(Pos(2, 0, 0), Pos(1, 0, 0)), hasTerminal = false, containerHasRoom = true)
        // The station chest at x=1 is chosen even though it is listed after x=2.
        assertEquals(DepositTarget.StationChest(Pos(1, 0, 0)), DepositResolver.resolve(chests, true, storage, 16))
        val bare = StationStorage(emptyList(), hasTerminal = false, containerHasRoom = null)
        assertEquals(DepositTarget.WorkstationContainer, DepositResolver.resolve(bare.copy(containerHasRoom = true), true, storage, 16))
        // `containerHasRoom = null` skips the container. With the second argument true, the
        // carried inventory is used before any storage.
        assertEquals(DepositTarget.Inventory, DepositResolver.resolve(bare, true, storage, 16))
        // The candidate at 4 is unreachable and the one at 5 has no room, so the nearest usable
        // one, at 7, is chosen over 9.
        assertEquals(DepositTarget.Storage(Pos(7, 0, 0)), DepositResolver.resolve(bare, false, storage, 16))
        // A range of 6 excludes 7 and 9, leaving nothing, so the result is `Blocked`.
        assertEquals(DepositTarget.Blocked, DepositResolver.resolve(bare, false, storage, 6))
        // A terminal blocks deposits into storage even when a storage candidate in range fits.
        assertEquals(DepositTarget.Blocked, DepositResolver.resolve(bare.copy(hasTerminal = true), false, storage, 16))
    }
}
