/*
 * Runs the guards' three errands end to end in a test level: fetching kit from an armory, healing
 * at an infirmary, and delivering loot to shelves that ordered it. Each test makes an MCA guard
 * with its brain installed and registers one small service with VawApi. It then ticks the level
 * ten times and checks what sits in the containers and in the guard's inventory. Each service
 * answers only for this test's level, and it throws unless the guard reaches the block, so a pass
 * also shows that the guard walked there.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.ArmoryAccess
import dev.garnorio.vaw.api.ArmoryView
import dev.garnorio.vaw.api.Deliveries
import dev.garnorio.vaw.api.Infirmary
import dev.garnorio.vaw.api.ShelfOrder
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.mca.McaWorld.reaches
import dev.garnorio.vaw.mca.McaWorld.stacks
import net.conczin.mca.registry.ProfessionsMCA
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.min

/**
 * The guards' errands, installed as GuardBrainMixin installs them and run by the guard's brain as
 * the level ticks. The core's services are small ones over containers, registered with [VawApi]
 * as the core registers its own, and answer only in their test's level.
 */
class GuardErrandsTest {
    /**
     * JUnit makes a fresh instance, and so a fresh level, for each test method.
     */
    private val level = McaWorld.level()

    /**
     * Installing the guard brain is what puts the errands on the brain that the ticks run.
     */
    private fun guard() = McaWorld.villager(level, ProfessionsMCA.GUARD).also { GuardBrains.install(it, it.brain) }

    @Test
    fun `guards fetch missing kit from the village armory and say what they lack`() {
        val player = McaWorld.player(level)
        val guard = guard()
        guard.brain.setActiveActivity(Activity.WORK)
        val at = BlockPos(5, 0, 0)
        val armory = McaWorld.container(
            ItemStack(Items.IRON_SWORD), ItemStack(Items.LEATHER_HELMET), ItemStack(Items.LEATHER_CHESTPLATE),
            ItemStack(Items.LEATHER_LEGGINGS), ItemStack(Items.BREAD),
        )
        VawApi.registerArmoryAccess(object : ArmoryAccess {
            // The service answers only for this level and for the "mca:guard" type; otherwise it
            // returns an empty list.
            override fun armoriesFor(level: ServerLevel, guardType: String, from: BlockPos, range: Int) =
                if (level !== this@GuardErrandsTest.level || guardType != "mca:guard") emptyList()
                else listOf(object : ArmoryView {
                    override val pos = at
                    // Contents are copies of the non-empty stacks, so looking at them never
                    // changes the armory.
                    override fun contents() = armory.items.filterNot { it.isEmpty }.map { it.copy() }
                    override fun takeOne(wanted: (ItemStack) -> Boolean): ItemStack {
                        // The check throws IllegalStateException when the guard is out of reach,
                        // which fails the test.
                        check(at.reaches(guard)) { "taken from afar" }
                        val slot = (0 until armory.containerSize).firstOrNull { wanted(armory.getItem(it)) }
                        // One item comes out of the first slot the guard wants, or EMPTY when no
                        // slot matches.
                        return slot?.let { armory.removeItem(it, 1) } ?: ItemStack.EMPTY
                    }
                })
        })

        repeat(10) { level.tick() }

        // All four pieces of kit are taken. The bread is left behind, and the armory holds no
        // boots.
        assertEquals(listOf<Pair<Any, Int>>(Items.BREAD to 1), armory.stacks())
        assertEquals(
            listOf(Items.IRON_SWORD, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS).map { it to 1 },
            guard.inventory.stacks(),
        )
        // Said once, though every check still finds the boots missing.
        assertEquals(listOf("I need boots."), player.systemMessages.map { it.string })
    }

    @Test
    fun `wounded guards heal at the infirmary`() {
        val guard = guard()
        guard.health = 6f
        val stand = BlockPos(0, 0, 6)
        val potions = McaWorld.container(ItemStack(Items.POTION), ItemStack(Items.POTION), ItemStack(Items.POTION))
        VawApi.registerInfirmary(object : Infirmary {
            // A guard needs healing at half its maximum health or below.
            override fun needsHealing(villager: Villager) = villager.health <= villager.maxHealth / 2
            override fun standFor(level: ServerLevel, villager: Villager, range: Int) =
                stand.takeIf { level === this@GuardErrandsTest.level }
            override fun drink(level: ServerLevel, villager: Villager, stand: BlockPos): Boolean {
                // A drink fails without reach or without a potion left. Otherwise it uses up one
                // potion and heals 4.
                if (!stand.reaches(guard) || potions.removeItemType(Items.POTION, 1).isEmpty) return false
                villager.heal(4f)
                return true
            }
            override fun drinking(villager: Villager) = false
        })

        repeat(10) { level.tick() }

        // 6 -> 10 still wants healing, 10 -> 14 does not.
        assertEquals(14f, guard.health)
        // Three potions minus the two drunk leaves one.
        assertEquals(listOf<Pair<Any, Int>>(Items.POTION to 1), potions.stacks())
    }

    @Test
    fun `guards deliver loot to the shelves that ordered it`() {
        val guard = guard()
        guard.inventory.addItem(ItemStack(Items.ROTTEN_FLESH, 10))
        val at = BlockPos(-4, 0, 0)
        val rack = McaWorld.container()
        VawApi.registerDeliveries(object : Deliveries {
            override fun ordersFor(level: ServerLevel, item: Item, from: BlockPos, range: Int): List<ShelfOrder> {
                // The order is whatever is still missing from 6, so it shrinks as flesh arrives
                // and disappears at 6.
                val wanted = 6 - rack.countItem(item)
                if (level !== this@GuardErrandsTest.level || item != Items.ROTTEN_FLESH || wanted <= 0) return emptyList()
                return listOf(object : ShelfOrder {
                    override val shelf = at
                    override val count = wanted
                    override fun deliver(stack: ItemStack): Int {
                        check(at.reaches(guard)) { "delivered from afar" }
                        // Only what still fits under 6 is split off the guard's stack, and that
                        // count is returned.
                        val taken = min(stack.count, 6 - rack.countItem(Items.ROTTEN_FLESH))
                        rack.addItem(stack.split(taken))
                        return taken
                    }
                })
            }
        })

        repeat(10) { level.tick() }

        assertEquals(listOf<Pair<Any, Int>>(Items.ROTTEN_FLESH to 6), rack.stacks())
        // Of the 10 carried, 6 fill the rack and 4 stay with the guard.
        assertEquals(listOf<Pair<Any, Int>>(Items.ROTTEN_FLESH to 4), guard.inventory.stacks())
    }
}
