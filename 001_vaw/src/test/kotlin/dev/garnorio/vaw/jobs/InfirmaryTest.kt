/*
 * Tests a wounded worker drinking a healing potion at a cleric's stand. `run` builds a stand
 * holding one potion, with an optional shelf beside it, and a fisherman at a barrel eight blocks
 * east. It sets the fisherman's health, ticks 100 times and returns the world. The first test uses
 * the defaults. The second test builds three worlds, each changing one of health, effect or
 * binding, and expects the potion untouched.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.world.Container
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Optional

class InfirmaryTest {
    private val stand = BlockPos(0, 64, 0)
    private val barrel = BlockPos(8, 64, 0)
    private val fishShelf = barrel.offset(1, 0, 0)

    /**
     * A cleric's stand holding a potion with [effect] (bound to a shelf when [bound]), and a
     * fisherman with [health] at his barrel, after 100 ticks.
     */
    private fun run(health: Float = 5f, effect: MobEffectInstance? = MobEffectInstance(MobEffects.INSTANT_HEALTH), bound: Boolean = true) =
        StandInWorld().apply {
            place(stand, "brewing_stand")
            if (bound) place(stand.offset(-1, 0, 0), "oak_shelf")
            villager(stand.offset(0, 0, 2), "cleric", stand)
            val potion = ItemStack(Items.POTION)
            // No base potion; `listOfNotNull` leaves the effect list empty when `effect` is null.
            potion.set(DataComponents.POTION_CONTENTS, PotionContents(Optional.empty(), listOfNotNull(effect)))
            fill(stand, potion)
            place(barrel, "barrel")
            place(fishShelf, "oak_shelf")
            // Health is set after spawning. A villager's maximum is 20, so the default 5 is below
            // half.
            villager(barrel.offset(0, 0, 2), "fisherman", barrel).health = health
            tick(100)
        }

    private fun StandInWorld.count(pos: BlockPos, item: Item) = (level.getBlockEntity(pos) as Container).countItem(item)

    @Test
    fun `a wounded worker drinks a healing potion at a cleric's stand and takes the bottle to a fisherman's shelf`() {
        val w = run()
        assertEquals(0, w.count(stand, Items.POTION))
        // One glass bottle on the fisherman's shelf is the emptied potion, carried there after
        // drinking.
        assertEquals(1, w.count(fishShelf, Items.GLASS_BOTTLE))
        assertTrue(w.hasAdvancement("healing/healthy_village"))
    }

    @Test
    fun `no drink above half health, from a potion that does not heal, or at an unbound stand`() {
        // 11 is above half of 20; a null effect gives a potion that does not heal; without a shelf
        // the stand is not bound.
        for (w in listOf(run(health = 11f), run(effect = null), run(bound = false))) {
            assertEquals(1, w.count(stand, Items.POTION))
            assertEquals(0, w.count(fishShelf, Items.GLASS_BOTTLE))
        }
    }
}
