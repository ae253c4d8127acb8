/*
 * Tests the resolver that turns the blocks around a workstation into a binding, and how
 * Blocker.forStation chooses which problem a station reports. A map-backed WorldView answers block
 * kinds and armour stand counts. The resolve helper puts the profession's workstation at the
 * station position before resolving.
 */
package dev.garnorio.vaw.logic.binding

import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementStatus
import dev.garnorio.vaw.logic.signal.Blocker
import dev.garnorio.vaw.logic.world.BlockKind
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.logic.world.WorldView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BindingResolverTest {
    private class World(val blocks: Map<Pos, BlockKind>, val stands: Map<Pos, Int> = emptyMap()) : WorldView {
        /**
         * Unmapped positions read as Other and unmapped stand counts as 0, so only the listed
         * blocks matter.
         */
        override fun kind(pos: Pos) = blocks[pos] ?: BlockKind.Other
        override fun armorStandsAt(pos: Pos) = stands[pos] ?: 0
    }

    private val station = Pos(0, 64, 0)
    private fun resolve(profession: Profession, blocks: Map<Pos, BlockKind>, stands: Map<Pos, Int> = emptyMap()) =
        BindingResolver(World(mapOf(station to BlockKind.Workstation(profession)) + blocks, stands)).resolve(profession, station)

    @Test
    fun `a workstation binds the one shelf beside it and its chests by role`() {
        val binding = resolve(Profession.FARMER, mapOf(
            Pos(1, 64, 0) to BlockKind.Shelf,
            Pos(-1, 64, 0) to BlockKind.Chest(storageTarget = false),
            Pos(0, 65, 0) to BlockKind.Chest(storageTarget = true),
        ))
        // The storage-target chest above the station becomes TERMINAL and the other becomes
        // BUFFER, with the terminal chest listed first.
        assertEquals(Binding.Bound(Pos(1, 64, 0), listOf(
            BoundChest(Pos(0, 65, 0), ChestRole.TERMINAL), BoundChest(Pos(-1, 64, 0), ChestRole.BUFFER))), binding)
    }

    @Test
    fun `no, several or shared shelves do not bind, and the signal says so`() {
        assertEquals(Binding.NoShelf, resolve(Profession.FARMER, emptyMap()))
        // A second shelf south of the station makes the shelf choice ambiguous.
        val two = resolve(Profession.FARMER, mapOf(Pos(1, 64, 0) to BlockKind.Shelf, Pos(0, 64, 1) to BlockKind.Shelf))
        assertEquals(Binding.Failed(BindingFailure.AMBIGUOUS_SHELVES), two)
        // A cleric's workstation two blocks east also sits beside the same shelf, so the shelf is
        // shared.
        val shared = resolve(Profession.FARMER, mapOf(
            Pos(1, 64, 0) to BlockKind.Shelf, Pos(2, 64, 0) to BlockKind.Workstation(Profession.CLERIC)))
        assertEquals(Binding.Failed(BindingFailure.SHARED_SHELF), shared)
        assertEquals(Blocker.ShelfBinding, Blocker.forStation(shared, Profession.FARMER))
        // With no workstation at the station the result is Inert rather than a failure.
        assertEquals(Binding.Inert, BindingResolver(World(emptyMap())).resolve(Profession.FARMER, station))
    }

    @Test
    fun `a gear maker takes the one armour stand beside it, and a shared or doubled stand is a problem`() {
        val shelf = mapOf(Pos(1, 64, 0) to BlockKind.Shelf)
        val stand = Pos(-1, 64, 0)
        assertEquals(Binding.Bound(Pos(1, 64, 0), emptyList(), stand), resolve(Profession.WEAPONSMITH, shelf, mapOf(stand to 1)))
        // Two stands on one spot still bind the shelf but record the problem and no stand.
        assertEquals(Binding.Bound(Pos(1, 64, 0), emptyList(), null, StandProblem.AMBIGUOUS_STANDS),
            resolve(Profession.WEAPONSMITH, shelf, mapOf(stand to 2)))
        val sharing = shelf + (Pos(-2, 64, 0) to BlockKind.Workstation(Profession.FLETCHER))
        assertEquals(Binding.Bound(Pos(1, 64, 0), emptyList(), null, StandProblem.SHARED_STAND),
            resolve(Profession.WEAPONSMITH, sharing, mapOf(stand to 1)))
        // A gear maker's chest is its armory; without stand or armory the weaponsmith lacks one.
        val armory = resolve(Profession.WEAPONSMITH, shelf + (stand to BlockKind.Chest(true)))
        assertEquals(listOf(BoundChest(stand, ChestRole.ARMORY)), (armory as Binding.Bound).chests)
        // Without a stand or an armory the weaponsmith reports MissingArmory, while the armorer
        // reports nothing.
        assertEquals(Blocker.MissingArmory, Blocker.forStation(resolve(Profession.WEAPONSMITH, shelf), Profession.WEAPONSMITH))
        assertEquals(null, Blocker.forStation(resolve(Profession.ARMORER, shelf), Profession.ARMORER))
    }

    @Test
    fun `the blocker order is water, requirements, stand, wanted item, then full storage`() {
        val bound = Binding.Bound(Pos(1, 64, 0), emptyList(), standProblem = StandProblem.AMBIGUOUS_STANDS)
        val missing = RequirementStatus.Blocked(item("minecraft:wheat"))
        // Missing water outranks missing requirements. A missing requirement outranks the stand
        // problem, the stand problem outranks a wanted item, and a wanted item outranks full
        // storage.
        assertEquals(Blocker.NoWater, Blocker.forStation(bound, Profession.FISHERMAN, noWater = true, requirements = missing))
        assertEquals(Blocker.MissingItem(item("minecraft:wheat")), Blocker.forStation(bound, Profession.FARMER, requirements = missing))
        // BlockedGeneric maps to the Generic blocker rather than to a missing item.
        assertEquals(Blocker.Generic, Blocker.forStation(bound, Profession.FARMER, requirements = RequirementStatus.BlockedGeneric))
        assertEquals(Blocker.ArmorStandBinding, Blocker.forStation(bound, Profession.FARMER, wants = item("minecraft:bone_meal")))
        val clean = bound.copy(standProblem = null)
        assertEquals(Blocker.MissingItem(item("minecraft:hoe")),
            Blocker.forStation(clean, Profession.FARMER, storageBlocked = true, wants = item("minecraft:hoe")))
        assertEquals(Blocker.StorageFull, Blocker.forStation(clean, Profession.FARMER, storageBlocked = true))
        // With no problem flagged, forStation returns null.
        assertEquals(null, Blocker.forStation(clean, Profession.FARMER))
    }
}
