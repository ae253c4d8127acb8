/*
 * Tests the rules for making goods for others. `OnDemand` chooses between delivering, making or
 * waiting for paper orders, and `ExchangeRate` converts inputs to outputs. `MadeForOthers.keeps`
 * holds inputs back for pending work, `FurnaceFuel` sizes fuel for a furnace queue, and
 * `PantryRoom` decides when a pantry delivery sets out and how much room there is.
 */
package dev.garnorio.vaw.logic.process

import dev.garnorio.vaw.logic.TagCatalog
import dev.garnorio.vaw.logic.deposit.PantryRoom
import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.order.Order
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf
import dev.garnorio.vaw.logic.world.Pos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MakingRulesTest {
    /**
     * The librarian customer has an empty shelf and no requirements, so every order built from it
     * differs only in count and minimum.
     */
    private val customer = CustomerShelf(Pos(0, 0, 0), Pos(1, 0, 0), Profession.LIBRARIAN, shelf(TagCatalog()), RequirementSet(emptyList()))
    /**
     * Each order is for paper and is marked as not holding none.
     */
    private fun order(count: Int, minOrder: Int = 1) = Order(customer, item("minecraft:paper"), count, holdsNone = false, minOrder = minOrder)

    @Test
    fun `paper on order is delivered whole when held, made while inputs last, then delivered in part`() {
        val orders = listOf(order(2, minOrder = 4), order(10, minOrder = 4))
        // Of the two orders, the one for 10 is chosen to make for. The other asks for 2, which is
        // below its minimum of 4.
        assertEquals(orders[1], OnDemand.madeFor(orders))
        // Holding 12 covers the whole order of 10, so it is delivered whole.
        assertEquals(OnDemandStep.Deliver(orders[1], 10), OnDemand.next(orders, held = 12, inputsPresent = true))
        assertEquals(OnDemandStep.Make, OnDemand.next(orders, held = 5, inputsPresent = true))
        // With no inputs left, the 5 held are delivered in part because 5 reaches the minimum of
        // 4.
        assertEquals(OnDemandStep.Deliver(orders[1], 5), OnDemand.next(orders, held = 5, inputsPresent = false))
        // Holding 3 is below the minimum of 4 and nothing more can be made, so the step is `Idle`.
        assertEquals(OnDemandStep.Idle, OnDemand.next(orders, held = 3, inputsPresent = false))
        assertEquals(OnDemandStep.Idle, OnDemand.next(listOf(orders[0]), held = 3, inputsPresent = true))
        // 7 still missing at 3 made per input keeps 3 inputs.
        assertEquals(3, OnDemand.inputsKept(orders, held = 3, perInput = 3))
        // Holding 11 already covers the order of 10, so no inputs are kept.
        assertEquals(0, OnDemand.inputsKept(orders, held = 11, perInput = 3))
    }

    @Test
    fun `the cleric's exchange rate rounds the cost of one output up and refuses empty counts`() {
        assertEquals(22, ExchangeRate.perStack(3).inputPerOutput)
        // A zero count is rejected with an `IllegalArgumentException`.
        assertThrows(IllegalArgumentException::class.java) { ExchangeRate(0, 1) }
    }

    @Test
    fun `inputs are kept back for what is still to be made, each recipe slot taking one`() {
        // The first entry needs two outputs, and its first recipe takes one ink and one paper. The
        // second is already carried. The third needs one output from a recipe with two paper
        // slots.
        val making = listOf(
            Making<String>(wanted = 2, carried = 0, recipes = listOf(listOf({ it == "ink" }, { it == "paper" }), listOf({ it == "leather" }))),
            Making(wanted = 1, carried = 1, recipes = listOf(listOf({ it: String -> it == "paper" }))),
            Making(wanted = 1, carried = 0, recipes = listOf(listOf({ it: String -> it == "paper" }, { it == "paper" }))),
        )
        // Keeps never exceed stock, so ink stops at 1 and paper at 2. Leather, used only in the
        // first entry's second recipe, is not kept.
        assertEquals(mapOf("ink" to 1, "paper" to 2), MadeForOthers.keeps(making, mapOf("ink" to 1, "paper" to 2, "leather" to 1)))
    }

    @Test
    fun `a furnace is fuelled for what the fuel on hand can finish, in whole pieces`() {
        val load = FurnaceLoad(cookTicks = 200, queued = 3, done = 0, fuelled = 100)
        // The load still needs 600 - 100 = 500 ticks, so one 1600-tick piece is enough.
        assertEquals(1, FurnaceFuel.toAdd(load, fuelTicks = 1600, available = 4))
        // 3 items × 200 ticks - 50 done gives 550.
        assertEquals(550, FurnaceFuel.needed(load.copy(done = 50), 3))
        // 600 ticks are already fuelled, which covers all 3 items, so nothing is added.
        assertEquals(0, FurnaceFuel.toAdd(load.copy(fuelled = 600), fuelTicks = 1600, available = 4))
        assertEquals(0, FurnaceFuel.toAdd(load, fuelTicks = 0, available = 4))
        // Ten items would need many 300-tick pieces, but only the 2 available are added.
        assertEquals(2, FurnaceFuel.toAdd(load.copy(queued = 10), fuelTicks = 300, available = 2))
        assertTrue(FurnaceFuel.takesOneMore(load, 1600, 1))
        // 700 fuelled ticks finish 3 whole items of 200. One is queued, which leaves room for 2
        // more, within `upTo`.
        assertEquals(2, FurnaceFuel.takesMore(load.copy(queued = 1, fuelled = 700), upTo = 2))
    }

    @Test
    fun `a pantry delivery sets out once the part that fits reaches the floor`() {
        // 10 are carried but only 4 fit. The test expects this to set out, while the same 10
        // against room for 40 do not.
        assertTrue(PantryRoom.setsOut(carried = 10, room = 4, stackSize = 64, full = false, endOfShift = false))
        assertFalse(PantryRoom.setsOut(carried = 10, room = 40, stackSize = 64, full = false, endOfShift = false))
        // A `load` of 8 lowers the bar, so the 10 carried are enough to set out.
        assertTrue(PantryRoom.setsOut(carried = 10, room = 40, stackSize = 64, full = false, endOfShift = false, load = 8))
        assertTrue(PantryRoom.setsOut(carried = 1, room = 40, stackSize = 64, full = true, endOfShift = false))
        // No room stops the trip even when full and at the end of the shift.
        assertFalse(PantryRoom.setsOut(carried = 5, room = 0, stackSize = 64, full = true, endOfShift = true))
        assertEquals(0, PantryRoom.room(stackSize = 16, held = 20, space = 64))
        // 10 carried minus 5 kept minus 3 ordered leaves 2 for making.
        assertEquals(2, PantryRoom.forMaking(carried = 10, kept = 5, ordered = 3))
        // The same arguments give the same result, and a second argument of 0 gives 0.
        assertEquals(PantryRoom.forTheChef(42, 10), PantryRoom.forTheChef(42, 10))
        assertEquals(0, PantryRoom.forTheChef(42, 0))
    }
}
