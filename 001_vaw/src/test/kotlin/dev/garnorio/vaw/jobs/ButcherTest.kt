package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.item
import dev.garnorio.vaw.StandInWorld.Companion.stack
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ButcherTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    @Test
    fun `a butcher culls the cows above the floor, feeds the rest to breed and smokes the beef`() {
        for (x in -6..6) for (z in -6..6) world.place(BlockPos(x, 63, z), "stone")
        world.place(site, "smoker")
        world.place(site.offset(0, 0, -1), "oak_shelf")
        world.fill(site.offset(0, 0, -1), ItemStack(Items.IRON_AXE), stack("wheat", 8))
        world.fill(site, ItemStack.EMPTY, stack("coal", 8))
        val cows = (0 until 6).map { world.animal("cow", BlockPos(-3 + it, 64, 3)) }
        val butcher = world.villager(site.offset(2, 0, 0), "butcher", site)
        // Fed cows pair up and breed within seconds, and are then out of love: look before they do.
        world.tick(120)
        assertTrue(cows.count(Animal::isInLove) >= 2)
        world.tick(280)
        assertEquals(4, cows.count(Animal::isAlive))
        assertTrue(world.hasAdvancement("farming/herd_instinct"))
        // The beef goes into the smoker: still smoking there, or smoked and waiting in it or taken out.
        val smoker = world.level.getBlockEntity(site) as Container
        assertTrue(smoker.getItem(0).`is`(item("beef")) || smoker.getItem(2).`is`(item("cooked_beef")) ||
            butcher.inventory.countItem(item("cooked_beef")) > 0)
    }
}
