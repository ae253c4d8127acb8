/*
 * Runs one working day of a village child's errands in StandInWorld and counts what ends up where.
 * run builds the same layout every time and varies only the goods in the bound fisherman's barrel.
 * The other fisherman's shelf holds a glass bottle and is the ordering shelf.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChildErrandsTest {
    private val barrel = BlockPos(0, 64, 0)
    private val other = BlockPos(0, 64, 8)
    private val shelf = other.offset(1, 0, 0)
    private val store = BlockPos(10, 64, 0)

    /**
     * A bound fisherman's barrel holding [goods], another fisherman's, a storage chest and a village
     * child, after the errands of a working day.
     */
    private fun run(vararg goods: ItemStack) = StandInWorld().apply {
        place(barrel, "barrel")
        place(barrel.offset(1, 0, 0), "oak_shelf")
        place(other, "barrel")
        place(shelf, "oak_shelf")
        villager(other.offset(0, 0, 2), "fisherman", other)
        fill(shelf, ItemStack(Items.GLASS_BOTTLE))
        place(store, "chest")
        villager(barrel.offset(0, 0, 2), "fisherman", barrel)
        fill(barrel, *goods)
        // An age of -24000 makes this villager the child. It starts three blocks north of the
        // barrel.
        villager(barrel.offset(0, 0, -3)).setAge(-24000)
        tick(6500)
    }

    private fun StandInWorld.count(pos: BlockPos, item: Item) = (level.getBlockEntity(pos) as Container).countItem(item)

    @Test
    fun `a child carries a stack from a station's barrel to storage`() {
        val w = run(ItemStack(Items.COD, 10))
        assertEquals(10, w.count(store, Items.COD))
        assertEquals(0, w.count(barrel, Items.COD))
    }

    @Test
    fun `an ordering shelf gets its share first, and the day's errands are limited`() {
        val w = run(ItemStack(Items.GLASS_BOTTLE, 5), ItemStack(Items.COD, 4), ItemStack(Items.PAPER, 2))
        // Of the five bottles, two top up the shelf's one bottle to three, and the other three go
        // to storage.
        assertEquals(3, w.count(shelf, Items.GLASS_BOTTLE)) // the other fisherman's shelf keeps three
        assertEquals(3, w.count(store, Items.GLASS_BOTTLE))
        assertEquals(4, w.count(store, Items.COD))
        // The bottles and the cod take the day's two errands, so the paper stays in the barrel.
        assertEquals(2, w.count(barrel, Items.PAPER)) // two errands a day
    }
}
