/*
 * Exercises the services published through VawApi, using StandInWorld to place blocks, add
 * villagers and advance ticks. Each test builds a small site around (0, 64, 0) and ticks so the
 * villagers can bind their stations or work. It then calls one service: an add-on job, deliveries
 * to an ordering shelf, a guard's armory, or the infirmary. Each service is read with !!, so each
 * test expects the core to have set it by then.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.StandInWorld.Companion.stack
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.binding.GuardProviders
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import java.util.Optional
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.world.Container
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AddOnApiTest {
    private val world = StandInWorld()
    private val site = BlockPos(0, 64, 0)

    /** Bakes a loaf whenever it carries none. */
    private object Bakes : Job {
        // Returns null once the villager carries any bread, so the job stops after one loaf.
        // Otherwise it asks WorkService.make for one bread, with a condition that always returns
        // true.
        override fun decide(ctx: WorkContext): Task? =
            if (ctx.villager.inventory.countItem(Items.BREAD) > 0) null else WorkService.make(ctx, ItemStack(Items.BREAD), false) { true }
    }

    @Test
    fun `a profession an add-on registers is driven by the work loop`() {
        world.place(site, StandInWorld.addOn("baker", Bakes))
        world.place(site.east(), "oak_shelf")
        val baker = world.villager(site.offset(0, 0, 2), "vaw_test:baker", site)
        world.tick(300)
        // Exactly one loaf after 300 ticks shows that the job stops once bread is carried.
        assertEquals(1, baker.inventory.countItem(Items.BREAD))
    }

    @Test
    fun `the deliveries service puts what a shelf ordered on it`() {
        world.place(site, "barrel")
        world.place(site.east(), "oak_shelf")
        world.fill(site.east(), stack("stick", 3))
        world.villager(site.offset(0, 0, 2), "fisherman", site)
        world.tick(5)
        // Orders for string are asked for near a point five blocks east, within 16 blocks. Exactly
        // one must come back, and it must belong to the fisherman's shelf.
        val order = VawApi.delivery!!.ordersFor(world.level, Items.STRING, site.offset(5, 0, 0), 16).single()
        assertEquals(site.east(), order.shelf)
        // deliver returns how many items it placed. Both strings must land on the shelf.
        assertEquals(2, order.deliver(ItemStack(Items.STRING, 2)))
        assertEquals(2, (world.level.getBlockEntity(site.east()) as Container).countItem(Items.STRING))
    }

    @Test
    fun `the armory service lets a guard take kit from a weaponsmith's armory`() {
        world.place(site, "grindstone")
        world.place(site.east(), "oak_shelf")
        world.place(site.offset(-1, 0, 0), "chest")
        world.fill(site.offset(-1, 0, 0), ItemStack(Items.SHIELD))
        world.villager(site.offset(0, 0, 2), "weaponsmith", site)
        world.tick(5)
        // Acquire is paired with release in the finally block, so a failing assertion does not
        // leave the guard providers held for other tests.
        GuardProviders.acquireForTesting()
        try {
            // Exactly one armory for mca:guard must be found within 16 blocks: the weaponsmith's
            // chest west of the grindstone.
            val armory = VawApi.armoryAccess!!.armoriesFor(world.level, "mca:guard", site.offset(5, 0, 0), 16).single()
            assertEquals(Items.SHIELD, armory.takeOne { it.`is`(Items.SHIELD) }.item)
            // takeOne removes the shield from the chest, so the chest is left empty.
            assertTrue((world.level.getBlockEntity(site.offset(-1, 0, 0)) as Container).isEmpty)
        } finally {
            GuardProviders.releaseForTesting()
        }
    }

    @Test
    fun `the infirmary service sends the wounded to a cleric's healing potion and lets them drink`() {
        world.place(site, "brewing_stand")
        world.place(site.east(), "oak_shelf")
        val cleric = world.villager(site.offset(0, 0, 2), "cleric", site)
        val healing = ItemStack(Items.POTION).also {
            // The potion has no base potion and one custom instant-health effect. This is the
            // healing potion the infirmary must find.
            it.set(DataComponents.POTION_CONTENTS, PotionContents(Optional.empty(), listOf(MobEffectInstance(MobEffects.INSTANT_HEALTH))))
        }
        world.fill(site, healing)
        val patient = world.villager(site.offset(4, 0, 0))
        // Health 6 is below a villager's full 20, so needsHealing must hold.
        patient.health = 6f
        world.tick(5)
        val infirmary = VawApi.infirmary!!
        assertTrue(infirmary.needsHealing(patient))
        assertEquals(site, infirmary.standFor(world.level, patient, 16))
        assertTrue(infirmary.drink(world.level, patient, site))
        // Drinking empties the stand's first slot, which is where fill put the potion.
        assertTrue((world.level.getBlockEntity(site) as Container).getItem(0).isEmpty)
        assertTrue(world.hasAdvancement("healing/healthy_village"))
        assertSame(cleric, VawApi.advancements!!.workerAt(world.level, site))
    }
}
