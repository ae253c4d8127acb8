/*
 * Tests the farming decisions: `FarmPlan.next` picks one `FarmStep` from the plots, ripe
 * positions, starting point and carried tools, while `FieldRules`, `BoneMeal` and `SeedSurplus`
 * rank ground, choose bone-meal targets and size compost loads. The first test calls `next` on one
 * plot list and changes only the inputs, which shows the priority order: harvest, collect, plant,
 * till, compost, idle. Later tests cover the cases that cut that chain short, such as full
 * pockets, a missing seed and a plot with no `approach`.
 */
package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FarmPlanTest {
    /**
     * Every plot lies on the x axis at the same height as `from`, so a plot's x value is its
     * distance from `from`.
     */
    private val from = Pos(0, 64, 0)
    private fun planted(x: Int) = Plot(Pos(x, 64, 0), PlotKind.PLANTED)
    private fun bare(x: Int) = Plot(Pos(x, 64, 0), PlotKind.BARE_FARMLAND)
    /**
     * By default a tillable plot is fully lit and hydrated with priority 0, so it passes the light
     * and water filters unless a test lowers these values.
     */
    private fun tillable(x: Int, priority: Int = 0, light: Int = 15, hydrated: Boolean = true) =
        Plot(Pos(x, 64, 0), PlotKind.TILLABLE, light, hydrated, priority)

    @Test
    fun `the farmer harvests the nearest ripe crop, then collects, plants, tills and composts`() {
        val plots = listOf(planted(5), planted(2), bare(3), tillable(4))
        val ripe = setOf(Pos(5, 64, 0), Pos(2, 64, 0))
        // Both crops are ripe, and the plot at x=2 wins over the one at x=5 because it is nearer.
        // Both positions in `Harvest` are the plot's own position here.
        assertEquals(FarmStep.Harvest(Pos(2, 64, 0), Pos(2, 64, 0)),
            FarmPlan.next(plots, ripe, from, hasSeed = true, hasHoe = true, canCompost = true))
        // With no ripe crop, the loose item at x=9 is collected even though bare farmland lies at
        // x=3, so collecting outranks planting whatever the distance.
        assertEquals(FarmStep.Collect(Pos(9, 64, 0)),
            FarmPlan.next(plots, emptySet(), from, true, true, true, loose = setOf(Pos(9, 64, 0))))
        assertEquals(FarmStep.Plant(Pos(3, 64, 0)), FarmPlan.next(plots, emptySet(), from, true, true, true))
        // Removing `bare(3)` works because an equal `Plot` is rebuilt. With no bare farmland left,
        // the hoe and seed turn `tillable(4)` into a `Till`.
        assertEquals(FarmStep.Till(Pos(4, 64, 0)), FarmPlan.next(plots - bare(3), emptySet(), from, true, true, true))
        // Planted but unripe plots give no work, and without seed or hoe composting is the only
        // step left.
        assertEquals(FarmStep.Compost, FarmPlan.next(plots, emptySet(), from, hasSeed = false, hasHoe = false, canCompost = true))
        assertEquals(FarmStep.Idle, FarmPlan.next(plots, emptySet(), from, false, false, false))
    }

    @Test
    fun `full pockets leave only composting, and tilling needs seed as well as a hoe`() {
        val plots = listOf(planted(1), tillable(4))
        // Full pockets stop the harvest at x=1 even though it is ripe, so only `Compost` remains.
        assertEquals(FarmStep.Compost, FarmPlan.next(plots, setOf(Pos(1, 64, 0)), from, true, true, true, pocketsFull = true))
        assertEquals(FarmStep.Idle, FarmPlan.next(plots, setOf(Pos(1, 64, 0)), from, true, true, false, pocketsFull = true))
        // A hoe without seed sows open ground instead of tilling.
        assertEquals(FarmStep.Plant(Pos(7, 64, 7)),
            FarmPlan.next(plots, emptySet(), from, hasSeed = false, hasHoe = true, canCompost = false, sowableGround = setOf(Pos(7, 64, 7))))
    }

    @Test
    fun `a ripe plot with nowhere to stand is not harvested`() {
        // A `null` approach means there is nowhere to stand, which is enough to drop a ripe plot.
        val plot = Plot(Pos(1, 64, 0), PlotKind.PLANTED, approach = null)
        assertEquals(FarmStep.Idle, FarmPlan.next(listOf(plot), setOf(plot.pos), from, false, false, false))
    }

    @Test
    fun `tillable plots must be hydrated and lit, and rank by priority, planted neighbours, then water`() {
        // The plot with light 3 and the unhydrated one are filtered out, so neither appears in the
        // ranking.
        val dark = tillable(1, light = 3)
        val dry = tillable(2, hydrated = false)
        val far = tillable(10).copy(fromWater = 3)
        val near = tillable(12).copy(fromWater = 1)
        val besidePlanted = tillable(20).copy(fromWater = 5)
        val preferred = tillable(30, priority = 2).copy(fromWater = 9)
        val plots = listOf(dark, dry, far, near, besidePlanted, planted(21), preferred)
        // The expected order is: priority 2 ranks first despite fromWater 9; x=20 is next to
        // `planted(21)` and ranks above the others despite fromWater 5; then fromWater 1 comes
        // before 3.
        assertEquals(listOf(preferred, besidePlanted, near, far), FieldRules.tillable(plots))
    }

    @Test
    fun `near-water ground is sown only when allowed or when there is no dry ground`() {
        val dry = setOf(Pos(0, 0, 0))
        val wet = setOf(Pos(1, 0, 0))
        assertEquals(dry, FieldRules.sowable(dry, wet, allowNearWater = false))
        assertEquals(dry + wet, FieldRules.sowable(dry, wet, allowNearWater = true))
        // Without dry ground, wet ground is sown even when it is not allowed.
        assertEquals(wet, FieldRules.sowable(emptySet(), wet, allowNearWater = false))
    }

    @Test
    fun `bone meal goes to the least mature plant that can grow, and only with a target`() {
        val ages = mapOf("a" to 5, "b" to 1, "c" to 0)
        // "c" fails the can-grow check, so it is skipped even though its age 0 is lowest, and "b"
        // at age 1 wins over "a" at 5.
        assertEquals("b", BoneMeal.nextTarget(listOf("a", "b", "c"), { it != "c" }) { ages.getValue(it) })
        assertEquals(null, BoneMeal.nextTarget(listOf("c"), { false }) { 0 })
        // A second value of 0.2, below 0.5, gives true and 0.7 gives false. Without a target the
        // result is false even at 1.0 against 0.0.
        assertTrue(BoneMeal.useOnField(0.5, 0.2, hasTarget = true))
        assertFalse(BoneMeal.useOnField(0.5, 0.7, hasTarget = true))
        assertFalse(BoneMeal.useOnField(1.0, 0.0, hasTarget = false))
    }

    @Test
    fun `surplus seed goes to the composter unless it was taken for an order`() {
        // The surplus is carried minus kept (10 - 4 = 6). It never goes below zero (3 against 4
        // gives 0) and is zero when the seed was taken for an order.
        assertEquals(6, SeedSurplus.toCompost(carried = 10, kept = 4, ordered = false))
        assertEquals(0, SeedSurplus.toCompost(carried = 3, kept = 4, ordered = false))
        assertEquals(0, SeedSurplus.toCompost(carried = 10, kept = 4, ordered = true))
    }
}
