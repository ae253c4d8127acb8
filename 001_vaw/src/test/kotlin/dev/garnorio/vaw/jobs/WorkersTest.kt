/*
 * Checks how a bound, working villager differs from others: it ignores thorn damage and drops
 * thorn memories, drops its tools on death or zombie conversion while the job site is freed,
 * follows the trade and food-sharing hooks, and picks up items only during its shift. Each test
 * builds its own world through farm, which binds a farmer to a composter with a hoe on the shelf
 * east of it and ticks 40 times before any assertion.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.FarmerHooks
import dev.garnorio.vaw.brain.Pricks
import dev.garnorio.vaw.brain.WorkService
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.zombie.Zombie
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.CropBlock
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkersTest {
    private val site = BlockPos(0, 64, 0)

    /** A farmer bound to its composter and shelf (which holds a hoe), a few ticks into its shift. */
    private fun farm(): Pair<StandInWorld, Villager> {
        val w = StandInWorld()
        w.place(site, "composter")
        w.place(site.offset(1, 0, 0), "oak_shelf")
        w.fill(site.offset(1, 0, 0), stack("iron_hoe"))
        val farmer = w.villager(site.offset(0, 0, 2), "farmer", site)
        w.tick(40)
        return w to farmer
    }

    /**
     * Collects the stacks of every item entity within 16 blocks of the station, to see what a
     * villager dropped.
     */
    private fun StandInWorld.dropped(): List<ItemStack> =
        level.getEntitiesOfClass(ItemEntity::class.java, AABB(site).inflate(16.0)) { true }.map { it.item }

    @Test
    fun `a working bound villager ignores thorns, and forgets them`() {
        val (w, farmer) = farm()
        val cactus = w.level.damageSources().cactus()
        // A cactus hit of 2 leaves the working farmer at full health. The same hit costs an
        // unbound villager 2, and a mob attack still hurts the farmer.
        farmer.hurtServer(w.level, cactus, 2f)
        assertEquals(farmer.maxHealth, farmer.health)

        val idle = w.villager(site.offset(0, 0, -3))
        idle.hurtServer(w.level, cactus, 2f)
        assertEquals(idle.maxHealth - 2f, idle.health)
        farmer.hurtServer(w.level, w.level.damageSources().mobAttack(idle), 2f)
        assertEquals(farmer.maxHealth - 2f, farmer.health)

        // HurtPanicMixin hands every sensed body to Pricks: a thorn is forgotten, any other hit kept.
        Pricks.sensed(idle)
        assertFalse(idle.brain.hasMemoryValue(MemoryModuleType.HURT_BY))
        // The farmer keeps HURT_BY because its last hit came from the idle villager, not from
        // thorns.
        Pricks.sensed(farmer)
        assertTrue(farmer.brain.hasMemoryValue(MemoryModuleType.HURT_BY))
    }

    @Test
    fun `tools are dropped on death and on turning zombie, which also frees the job site`() {
        val (w, farmer) = farm()
        Tools.setStowed(farmer, ItemStack(Items.SHEARS))
        farmer.inventory.addItem(stack("wooden_hoe"))
        // 100 damage kills the farmer. The drops are the iron hoe from the shelf, the stowed
        // shears and the wooden hoe from its pockets.
        farmer.hurtServer(w.level, w.level.damageSources().mobAttack(farmer), 100f)
        assertEquals(setOf("iron_hoe", "shears", "wooden_hoe"), w.dropped().map { it.item.toString().substringAfter(':') }.toSet())

        val (w2, other) = farm()
        Tools.setStowed(other, ItemStack(Items.SHEARS))
        // As the game's Mob.convertTo fires it, once the zombie stands in the villager's place.
        ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(other, Zombie(EntityType.ZOMBIE, w2.level), null)
        assertEquals(setOf("iron_hoe", "shears"), w2.dropped().map { it.item.toString().substringAfter(':') }.toSet())
        assertEquals(0L, w2.level.poiManager.getInRange({ true }, site, 0, PoiManager.Occupancy.IS_OCCUPIED).count())
    }

    @Test
    fun `a working villager keeps itself and its partner out of villager trades`() {
        val (w, farmer) = farm()
        for (x in 2..4) {
            w.place(BlockPos(x, 63, 3), "farmland")
            w.place(BlockPos(x, 64, 3), StandInWorld.block("wheat"), StandInWorld.block("wheat").defaultBlockState().setValue(CropBlock.AGE, 7))
        }
        val neighbour = w.villager(site.offset(0, 0, -3))
        // Each villager targets the other, as in a villager trade.
        neighbour.brain.setMemory(MemoryModuleType.INTERACTION_TARGET, farmer)
        farmer.brain.setMemory(MemoryModuleType.INTERACTION_TARGET, neighbour)
        // The hooks ErrandTradeMixin and TradeWithVillagerMixin call at the head of TradeWithVillager's start check.
        assertFalse(WorkService.keepsFromTrade(neighbour))
        // Ticks until the farmer has work, for at most 100 ticks, with ripe wheat placed at x 2 to
        // 4.
        repeat(100) { if (!WorkService.has(farmer)) w.tick() }
        assertTrue(WorkService.keepsFromTrade(farmer))
        assertTrue(WorkService.keepsFromTrade(neighbour))
        assertTrue(FarmerHooks.sharesNoFood(farmer))

        // Off shift a driven farmer shares only with a hungry villager that farms no food itself: at the
        // meeting the neighbour stands beside it, and the farmer's brain takes it as its partner.
        w.level.dayTime = 9500
        neighbour.snapTo(farmer.x + 1, farmer.y, farmer.z)
        w.tick()
        // At 9500 the farmer takes the neighbour as its partner. Food sharing is allowed while the
        // neighbour is not a farmer, and giving the neighbour the farmer's profession turns it off
        // again.
        assertEquals(neighbour, farmer.brain.getMemory(MemoryModuleType.INTERACTION_TARGET).orElse(null))
        assertFalse(FarmerHooks.sharesNoFood(farmer))
        neighbour.villagerData = neighbour.villagerData.withProfession(farmer.villagerData.profession())
        assertTrue(FarmerHooks.sharesNoFood(farmer))
    }

    @Test
    fun `a driven farmer picks nothing up off shift`() {
        val (w, farmer) = farm()
        // At 9500, off shift, the bread at the farmer's feet is still there after 5 ticks. At
        // 3000, in the shift, it is picked up within 5 ticks and ends in the pockets.
        w.level.dayTime = 9500
        val bread = ItemEntity(w.level, farmer.x, farmer.y, farmer.z, ItemStack(Items.BREAD))
        w.level.addFreshEntity(bread)
        w.tick(5)
        assertTrue(bread.isAlive)
        w.level.dayTime = 3000
        w.tick(5)
        assertFalse(bread.isAlive)
        assertEquals(1, farmer.inventory.countItem(Items.BREAD))
    }
}
