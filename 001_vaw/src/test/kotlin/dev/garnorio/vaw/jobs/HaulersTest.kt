/*
 * Tests hauling full stacks of cod from a fisherman's barrel to a storage chest ten blocks east.
 * `world` builds a fresh world per test with the bound fisherman and fills the barrel. `cod`
 * counts cod in any container position. Tests switch `CoreConfig.HAULING_MODE` or change an
 * allay's memories, then tick and compare the barrel and chest counts.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.AllayHooks
import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.config.HaulingMode
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HaulersTest {
    private val site = BlockPos(0, 64, 0)
    private val store = BlockPos(10, 64, 0)

    /** A bound fisherman's barrel holding [cod] cod, and a storage chest. */
    private fun world(cod: Int) = StandInWorld().apply {
        place(site, "barrel")
        place(site.offset(1, 0, 0), "oak_shelf")
        // This chest stands beside no workstation, so it counts as storage.
        place(store, "chest")
        villager(site.offset(0, 0, 2), "fisherman", site)
        fill(site, stack("cod", cod))
    }

    /**
     * Assumes the block entity at `pos` is a container.
     */
    private fun StandInWorld.cod(pos: BlockPos) = (level.getBlockEntity(pos) as Container).countItem(Items.COD)

    @AfterEach
    fun defaults() = CoreConfig.setForTesting(CoreConfig.HAULING_MODE, HaulingMode.ALLAYS)

    @Test
    fun `an allay carries a fisherman's full stack from its barrel to storage`() {
        val w = world(64)
        w.allay(site.offset(0, 0, -3))
        w.tick(60)
        assertEquals(64, w.cod(store))
        assertEquals(0, w.cod(site))
        assertTrue(w.hasAdvancement("logistics/heavy_lifting"))
    }

    @Test
    fun `an allay gathers one full stack from partly filled slots`() {
        // Two slots of 40 make 80 cod; taking one full stack of 64 leaves 16.
        val w = world(40).apply { fill(site, stack("cod", 40), stack("cod", 40)) }
        val allay = w.allay(site.offset(0, 0, -3))
        // Ticks only while the allay's hand is empty, so it stops right after the pickup, before
        // the stack can be delivered.
        repeat(60) { if (allay.mainHandItem.isEmpty) w.tick() }
        assertEquals(64, allay.mainHandItem.count)
        assertEquals(16, w.cod(site))
    }

    @Test
    fun `in villager mode a jobless villager hauls instead`() {
        val w = world(64)
        CoreConfig.setForTesting(CoreConfig.HAULING_MODE, HaulingMode.VILLAGERS)
        // A villager with no profession or station.
        val villager = w.villager(site.offset(0, 0, -3))
        w.tick(60)
        assertEquals(64, w.cod(store))
        assertEquals(0, w.cod(site))
        // The hauler keeps none of the cod it carried.
        assertEquals(0, villager.inventory.countItem(Items.COD))
    }

    @Test
    fun `an allay a player befriended is no hauler, and an idle hauler parks at a note block`() {
        val w = world(64)
        val liked = w.allay(site.offset(0, 0, -3))
        // Remembering a liked player marks the allay as befriended.
        liked.brain.setMemory(MemoryModuleType.LIKED_PLAYER, w.owner.uuid)
        w.tick(60)
        assertEquals(64, w.cod(site))
        assertFalse(AllayHooks.isHauler(liked)) // so AllayPickupMixin leaves its pickups to vanilla

        liked.brain.eraseMemory(MemoryModuleType.LIKED_PLAYER)
        // Once the memory is erased the allay hauls again, and this note block twelve blocks south
        // is where it parks when idle.
        w.level.setBlockAndUpdate(BlockPos(0, 64, 12), Blocks.NOTE_BLOCK.defaultBlockState())
        w.tick(80)
        assertEquals(64, w.cod(store))
        assertTrue(AllayHooks.isHauler(liked))
        assertTrue(liked.blockPosition().closerThan(BlockPos(0, 64, 12), 2.5), "${liked.blockPosition()}")
    }

    @Test
    fun `a chest beside a workstation is not storage`() {
        val w = world(64)
        // With the storage chest gone, the only chest left is the one placed beside the composter.
        w.level.removeBlock(store, false)
        w.place(BlockPos(-5, 64, 0), "composter")
        w.place(BlockPos(-6, 64, 0), "chest")
        w.allay(site.offset(0, 0, -3))
        w.tick(60)
        // The cod never left the barrel.
        assertEquals(64, w.cod(site))
    }
}
