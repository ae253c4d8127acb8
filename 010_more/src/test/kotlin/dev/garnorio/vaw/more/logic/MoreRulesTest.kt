/*
 * Checks the pure rules behind the added jobs, using plain counts and items named by strings,
 * without any world. It covers the beekeeper's feeding, flower and clearing decisions. For the
 * chef it covers recipe chains, next-dish choice, slot filling, pricing, plate balance, bottles
 * and stove hours. It ends with when a uniform hat is worn. The recipe helper builds a
 * KitchenRecipe from an output, one Slot for each set of accepted items, a count, a method and an
 * optional container slot.
 */
package dev.garnorio.vaw.more.logic

import dev.garnorio.vaw.more.logic.beekeeper.Keeping
import dev.garnorio.vaw.more.logic.chef.CookedShare
import dev.garnorio.vaw.more.logic.chef.KitchenBottles
import dev.garnorio.vaw.more.logic.chef.KitchenRecipe
import dev.garnorio.vaw.more.logic.chef.MealChains
import dev.garnorio.vaw.more.logic.chef.Method
import dev.garnorio.vaw.more.logic.chef.NextDish
import dev.garnorio.vaw.more.logic.chef.PlateBalance
import dev.garnorio.vaw.more.logic.chef.Pricing
import dev.garnorio.vaw.more.logic.chef.Slot
import dev.garnorio.vaw.more.logic.chef.StoveHours
import dev.garnorio.vaw.more.logic.chef.Uncrafting
import dev.garnorio.vaw.more.logic.uniform.HatHours
import dev.garnorio.vaw.more.logic.uniform.HatOff
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoreRulesTest {
    /**
     * Defaults: crafted, one made, no container. Each vararg set is one slot listing the items it
     * accepts.
     */
    private fun recipe(output: String, vararg inputs: Set<String>, count: Int = 1, method: Method = Method.CRAFT, container: Set<String>? = null) =
        KitchenRecipe(output, count, method, inputs.map { Slot(it) }, container?.let { Slot(it) })

    @Test
    fun `the beekeeper feeds bees while the hives have room and keeps two flowers a hive`() {
        // Two hives with one bee and two in love leave four spots. Five bees in one hive leave
        // none, not a negative count.
        assertEquals(4, Keeping.emptySpots(hives = 2, bees = 1, inLove = 2))
        assertEquals(0, Keeping.emptySpots(hives = 1, bees = 5, inLove = 0))
        // Feeding needs a spot and an unpaired bee; with no spots, plenty of food and breeders
        // still give no feeding.
        assertTrue(Keeping.feeds(spots = 1, food = 1, mayBreed = 1, unpaired = 1))
        assertFalse(Keeping.feeds(spots = 1, food = 1, mayBreed = 1, unpaired = 0))
        assertFalse(Keeping.feeds(spots = 0, food = 9, mayBreed = 9, unpaired = 0))
        // Picking a flower is allowed only above two a hive: seven flowers for three hives, not
        // six.
        assertTrue(Keeping.mayPick(flowers = 7, hives = 3))
        assertFalse(Keeping.mayPick(flowers = 6, hives = 3))
        // Tall grass is cleared even with 99 flowers. Short grass is cleared with six flowers for
        // three hives but not with seven, and nothing is cleared without bone meal.
        assertEquals(Keeping.Clearing.TALL, Keeping.clearing(tall = 1, short = 1, free = 5, flowers = 99, hives = 1, boneMeal = true))
        assertEquals(Keeping.Clearing.SHORT, Keeping.clearing(tall = 0, short = 1, free = 0, flowers = 6, hives = 3, boneMeal = true))
        assertEquals(Keeping.Clearing.NONE, Keeping.clearing(tall = 0, short = 1, free = 0, flowers = 7, hives = 3, boneMeal = true))
        assertEquals(Keeping.Clearing.NONE, Keeping.clearing(tall = 3, short = 0, free = 0, flowers = 0, hives = 3, boneMeal = false))
    }

    @Test
    fun `the chef plans recipe chains down from its meals and starts what the stock allows`() {
        // Stew is cooked in a pot from cut beef and a carrot, in a bowl. Cut beef is cut from
        // beef, two at a time. Beef and beef_block are made from each other.
        val book = mapOf(
            "stew" to listOf(recipe("stew", setOf("cut_beef"), setOf("carrot"), method = Method.POT, container = setOf("bowl"))),
            "cut_beef" to listOf(recipe("cut_beef", setOf("beef"), count = 2, method = Method.CUT)),
            "beef" to listOf(recipe("beef", setOf("beef_block"), count = 9)),
            "beef_block" to listOf(recipe("beef_block", setOf("beef"))),
        )
        val chains = MealChains.of(book, setOf("stew"), containers = setOf("bowl"), isBlock = { it.endsWith("_block") })
        assertEquals(setOf("stew"), chains.meals)
        // Steps count from the meal: stew at 0, its inputs and bowl at 1, and beef at 2 as cut
        // beef's input. The beef block is not reached.
        assertEquals(mapOf("stew" to 0, "bowl" to 1, "carrot" to 1, "cut_beef" to 1, "beef" to 2), chains.steps)
        // The beef block unpacks into beef: an uncrafting recipe is not planned.
        assertTrue(Uncrafting.isUncrafting(book.getValue("beef").single(), book, setOf("bowl")) { it.endsWith("_block") })
        assertEquals(null, chains.recipes["beef"])
        // One of each step, with the bowl container left out.
        assertEquals(mapOf("cut_beef" to 1, "carrot" to 1, "beef" to 1), chains.forOneOfEach)
        val stock = mapOf("beef" to 1, "carrot" to 1, "bowl" to 1)
        // The stock has no cut beef, so no meal can start and the next step is cutting beef.
        assertEquals(listOf(book.getValue("cut_beef").single()), NextDish.ingredients(chains, stock, stock, { true }, { true }))
        assertEquals(emptyMap<String, List<KitchenRecipe>>(), NextDish.meals(chains, stock) { true })
        // Each input and the container's bowl are taken once.
        assertEquals(mapOf("cut_beef" to 1, "carrot" to 1, "bowl" to 1), NextDish.takes(book.getValue("stew").single(), stock + ("cut_beef" to 1)))
        // Two slots each needing a carrot, and one carrot in stock, give null.
        assertNull(NextDish.takes(recipe("x", setOf("carrot"), setOf("carrot")), stock))
        // The first slot leaves the carrot to the slot that takes nothing else.
        assertEquals(mapOf("carrot" to 1, "potato" to 1),
            NextDish.takes(recipe("x", setOf("carrot", "potato"), setOf("carrot")), mapOf("carrot" to 1, "potato" to 1)))
    }

    @Test
    fun `never-converting items are taken out of the recipes below a meal, and loops are refused`() {
        val pie = recipe("pie", setOf("apple", "golden_apple"), setOf("wheat"))
        // The never-converting golden apple is dropped from its slot. If that empties a slot, as
        // wheat does, the recipe cannot be made.
        assertEquals(recipe("pie", setOf("apple"), setOf("wheat")), MealChains.forMaking(pie, setOf("golden_apple")))
        assertNull(MealChains.forMaking(pie, setOf("wheat")))
        val book = mapOf("dough" to listOf(recipe("dough", setOf("wheat"))), "wheat" to listOf(recipe("wheat", setOf("dough"))))
        assertTrue(MealChains.isLoop(book.getValue("dough").single(), book))
        assertFalse(MealChains.isLoop(pie, book))
        // Two of the three recipes use beef in either form, giving 0.5; with no recipes there is
        // no share, only null.
        assertEquals(0.5, CookedShare.of(listOf(recipe("a", setOf("cooked_beef")), recipe("b", setOf("beef", "cooked_beef")), recipe("c", setOf("x"))), "beef", "cooked_beef"))
        assertNull(CookedShare.of(emptyList(), "beef", "cooked_beef"))
    }

    @Test
    fun `the menu is priced by recipe cost and split into five bands`() {
        val book = mapOf(
            "stew" to listOf(recipe("stew", setOf("beef"), setOf("carrot"), setOf("potato")), recipe("stew", setOf("beef"))),
            "pie" to listOf(recipe("pie", setOf("stew"), setOf("stew"), setOf("wheat"), count = 2)),
        )
        // The same three-input stew costs 1 when all its inputs pass the predicate and 3 when none
        // do.
        assertEquals(1, Pricing.cost("stew", book) { it == "beef" || it == "carrot" || it == "potato" })
        assertEquals(3, Pricing.cost("stew", mapOf("stew" to listOf(book.getValue("stew")[0]))) { false })
        assertEquals(1, Pricing.cost("pie", book) { false })
        // Three items spread over five bands, in order a, b, c; an empty menu still gives five
        // empty bands.
        assertEquals(listOf(listOf("a"), listOf("a"), listOf("b"), listOf("b"), listOf("c")), Pricing.bands(listOf("c", "b", "a")) { 1 })
        assertEquals(List(5) { emptyList<String>() }, Pricing.bands(emptyList()) { 1 })
        assertEquals(setOf("stew", "pie"), Pricing.sold(book, emptySet(), { true }, { false }) { false })
        assertEquals(setOf("pie"), Pricing.sold(book, setOf("pie"), { false }, { false }) { false })
    }

    @Test
    fun `the kitchen keeps plates even, glass for milk, and cooks only in work hours`() {
        // Five bowls give a plate, and eight bowls with six plates give small plates. With two of
        // each, or with no bowls, nothing is made.
        assertEquals(PlateBalance.Convert.PLATE, PlateBalance.next(bowls = 5, plates = 2, smallPlates = 2))
        assertEquals(PlateBalance.Convert.SMALL_PLATES, PlateBalance.next(bowls = 8, plates = 6, smallPlates = 0))
        assertNull(PlateBalance.next(bowls = 2, plates = 2, smallPlates = 2))
        assertNull(PlateBalance.next(bowls = 0, plates = 5, smallPlates = 0))
        assertEquals(10, KitchenBottles.mostWater(water = 3, bottles = 1))
        assertEquals(2, KitchenBottles.spare(glass = 5, milk = 1))
        // Both results agree with work ending at day time 9000: from 2000 there are 7000 left, and
        // at 9000 there is nothing.
        assertEquals(7_000L, StoveHours.workLeft(2_000))
        assertNull(StoveHours.workLeft(9_000))
        // 350 left at 100 per item allows three of the eight wanted; with no limit all eight are
        // made.
        assertEquals(3, StoveHours.skilletBatch(wanted = 8, perItem = 100, left = 350))
        assertEquals(8, StoveHours.skilletBatch(wanted = 8, perItem = 100, left = null))
    }

    @Test
    fun `a uniform hat is worn at work and, at-bedtime hats, through the day until late`() {
        // With hats taken off after work, the hat is worn at any time while working and not when
        // idle. At-bedtime hats stay on when idle late but not at 14 400, come off when asleep,
        // and stay on when both working and asleep.
        assertTrue(HatHours.wears(HatOff.AFTER_WORK, working = true, sleeping = false, dayTime = 20_000))
        assertFalse(HatHours.wears(HatOff.AFTER_WORK, working = false, sleeping = false, dayTime = 5_000))
        assertTrue(HatHours.wears(HatOff.AT_BEDTIME, working = false, sleeping = false, dayTime = 26_000))
        assertFalse(HatHours.wears(HatOff.AT_BEDTIME, working = false, sleeping = false, dayTime = 14_400))
        assertFalse(HatHours.wears(HatOff.AT_BEDTIME, working = false, sleeping = true, dayTime = 5_000))
        assertTrue(HatHours.wears(HatOff.AT_BEDTIME, working = true, sleeping = true, dayTime = 20_000))
    }
}
