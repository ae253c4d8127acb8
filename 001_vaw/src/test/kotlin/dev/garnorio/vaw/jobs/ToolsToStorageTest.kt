/*
 * Checks that a villager without a job puts its working tool and non-food items into a storage
 * chest after enough time, and keeps everything while it remembers a potential job site. Each call
 * to the world helper builds a fresh world with a chest ten blocks east and runs an optional
 * prepare step. It then ticks 1300 times and returns the world and the villager.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.attach.Tools
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.world.Container
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ToolsToStorageTest {
    private val store = BlockPos(10, 64, 0)

    /** A jobless villager holding shears, with paper and bread in its pockets, near a storage chest. */
    private fun world(prepare: (StandInWorld, Villager) -> Unit = { _, _ -> }) = StandInWorld().let { w ->
        w.place(store, "chest")
        val villager = w.villager(BlockPos(0, 64, 0))
        // The shears go into the working-tool slot, not the inventory.
        Tools.setWorking(villager, ItemStack(Items.SHEARS))
        villager.inventory.addItem(ItemStack(Items.PAPER, 5))
        villager.inventory.addItem(ItemStack(Items.BREAD, 3))
        // prepare runs after setup and before any tick, so a memory it sets is in place for the
        // whole run.
        prepare(w, villager)
        w.tick(1300)
        w to villager
    }

    private fun StandInWorld.chest() = level.getBlockEntity(store) as Container

    @Test
    fun `a jobless villager puts its tool and what is not food away after a while`() {
        val (w, villager) = world()
        assertEquals(1, w.chest().countItem(Items.SHEARS))
        assertEquals(5, w.chest().countItem(Items.PAPER))
        // The bread stays in the pockets as food, while the shears and all 5 paper end up in the
        // chest and no tool remains held.
        assertEquals(3, villager.inventory.countItem(Items.BREAD))
        assertTrue(Tools.held(villager).isEmpty())
    }

    @Test
    fun `a villager with a job site in view keeps its things`() {
        val (w, villager) = world { w, v ->
            v.brain.setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(w.level.dimension(), BlockPos(3, 64, 3)))
        }
        // A remembered potential job site three blocks away keeps the chest empty and the paper in
        // the pockets.
        assertTrue(w.chest().isEmpty)
        assertEquals(5, villager.inventory.countItem(Items.PAPER))
    }
}
