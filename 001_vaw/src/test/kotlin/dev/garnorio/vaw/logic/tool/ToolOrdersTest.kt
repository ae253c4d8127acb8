/*
 * Tests the toolsmith's spare-tool orders. `ToolOrders.forMaker` scans tool stations and orders a
 * spare when a shelf holds none, has a free slot and names that maker. `answers` checks a
 * delivered item against the order, and `MaterialLadder.rankOf` ranks items by material tags.
 */
package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.TagCatalog
import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.shelf
import dev.garnorio.vaw.logic.tag
import dev.garnorio.vaw.logic.world.Pos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ToolOrdersTest {
    /**
     * The iron hoe is in both tags, while the iron ingot is only in the material tag. The
     * `answers` tests rely on this.
     */
    private val catalog = TagCatalog(mapOf(
        "minecraft:hoes" to setOf("minecraft:iron_hoe", "minecraft:stone_hoe"),
        "minecraft:iron_tool_materials" to setOf("minecraft:iron_hoe", "minecraft:iron_ingot"),
    ))
    private val hoes = tag("minecraft:hoes")

    /**
     * Each station belongs to a farmer, wants any hoe, and is made by the toolsmith unless given
     * another maker.
     */
    private fun station(vararg stacks: Pair<String, Int>, madeBy: Profession = Profession.TOOLSMITH) =
        ToolStation(Pos(0, 0, 0), Pos(1, 0, 0), Profession.FARMER, shelf(catalog, *stacks), hoes, madeBy)

    @Test
    fun `the toolsmith brings a spare hoe to a shelf that holds none, and only a hoe answers`() {
        val orders = ToolOrders.forMaker(Profession.TOOLSMITH, listOf(station("minecraft:wheat_seeds" to 3)))
        assertEquals(listOf(SpareTool(listOf(hoes), true)), orders.map { it.tool })
        // The iron hoe matches the hoes tag. The ingot shares only the iron material tag and does
        // not answer.
        assertTrue(ToolOrders.answers(orders.single(), "minecraft:iron_hoe", catalog))
        assertFalse(ToolOrders.answers(orders.single(), "minecraft:iron_ingot", catalog))
    }

    @Test
    fun `no order for a shelf that holds a spare, has no free slot, or is another maker's`() {
        assertEquals(0, ToolOrders.forMaker(Profession.TOOLSMITH, listOf(station("minecraft:stone_hoe" to 1))).size)
        // Three stacks leave the shelf no free slot, so no order is placed.
        assertEquals(0, ToolOrders.forMaker(Profession.TOOLSMITH, listOf(station("a" to 1, "b" to 1, "c" to 1))).size)
        assertEquals(0, ToolOrders.forMaker(Profession.TOOLSMITH, listOf(station(madeBy = Profession.WEAPONSMITH))).size)
        // At most as many spares as there are free slots, the widest spare first.
        val axe = SpareTool(listOf(item("minecraft:iron_axe")), false)
        val both = SpareTool(listOf(item("minecraft:iron_hoe"), item("minecraft:stone_hoe")), true)
        val two = station("a" to 1, "b" to 1).copy(spares = listOf(axe, both))
        // Two stacks leave one free slot, so only one spare is ordered, and the two-member spare
        // wins over the axe.
        assertEquals(listOf(both), ToolOrders.forMaker(Profession.TOOLSMITH, listOf(two)).map { it.tool })
    }

    @Test
    fun `the material ladder ranks the best tier first`() {
        // The iron hoe ranks 1 through the iron material tag. A stick is in no material tag and
        // has no rank.
        assertEquals(1, MaterialLadder.rankOf("minecraft:iron_hoe", catalog))
        assertEquals(null, MaterialLadder.rankOf("minecraft:stick", catalog))
    }
}
