package dev.garnorio.vaw.brain

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.StationOrder
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.isKind
import kotlin.math.min
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.level.gameevent.GameEvent

/**
 * Water bottles for the station's open water orders: glass bottles are taken from the
 * shelf, filled at water and delivered to the order.
 */
object WaterBottles {

    /** The item kind of a water bottle. */
    val WATER: ItemKind by lazy { waterBottle().kind }

    /** A fresh water bottle. */
    private fun waterBottle(): ItemStack = PotionContents.createItemStack(Items.POTION, Potions.WATER)

    /** The first open station order for water bottles, if any. */
    private fun clericOrder(ctx: WorkContext): StationOrder? =
        StationSupply.ordersFor(ctx, waterBottle()).firstOrNull()

    /** Whether [stack] is a glass bottle that an open water order can use. */
    fun keepsGlass(ctx: WorkContext, stack: ItemStack): Boolean =
        stack.`is`(Items.GLASS_BOTTLE) && clericOrder(ctx) != null

    /** Whether a water [stack] goes to the pantry first; decided by a coin flip. */
    fun pantryFirst(ctx: WorkContext, stack: ItemStack): Boolean =
        stack.isKind(WATER) && ctx.villager.random.nextBoolean()

    /**
     * Takes glass bottles from the shelf if none are carried, then walks to the water to
     * fill them for the open water order.
     */
    fun decide(ctx: WorkContext, spot: FishingSpot): Task? {
        // Only the first open water order is served; with no order there is nothing to fill.
        val order = clericOrder(ctx) ?: return null
        val carried = ctx.villager.inventory

        // Water already carried needs no more filling.
        if (WorkService.countKind(carried, WATER) > 0) return null
        // Bottles are fetched only when none are carried, so a partial stock is filled as it is.
        if (carried.countItem(Items.GLASS_BOTTLE) == 0) {
            val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
            val available = shelf.items
                .filter { it.`is`(Items.GLASS_BOTTLE) }.sumOf(ItemStack::getCount)
            // Checked before walking, so no trip is made to a shelf without glass.
            if (available <= 0) return null

            // This pass only walks; the bottles are taken on a later decision once at the station.
            if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
            // Takes no more than the order has room for and the shelf holds: room 5 with 3 on the
            // shelf takes 3.
            for (stack in ShelfAccess.take(ctx.level, ctx.shelf, min(order.room, available), false) {
                it.`is`(Items.GLASS_BOTTLE)
            }) {
                // Whatever the inventory cannot hold goes back to the shelf.
                val rest = carried.addItem(stack)
                if (!rest.isEmpty) ShelfAccess.insert(ctx.level, ctx.shelf, rest)
            }
            // No glass could be carried, so there is no trip to the water.
            if (carried.countItem(Items.GLASS_BOTTLE) == 0) return null
        }

        return WorkService.walk(ctx, spot.stand, ToFillBottles(spot, order))
    }

    /** Carried glass bottles go back on the shelf when no water order needs them. */
    fun putBack(ctx: WorkContext): Task? {
        val carried = ctx.villager.inventory
        val held = carried.countItem(Items.GLASS_BOTTLE)
        // Glass is kept while any water order is open.
        if (held == 0 || clericOrder(ctx) != null) return null
        // A missing shelf counts as having no room.
        val room = ShelfAccess.snapshot(ctx.level, ctx.shelf)?.room(GLASS) ?: 0
        if (room <= 0) return null

        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        // Glass the shelf would not take returns to the inventory.
        val rest = ShelfAccess.insert(ctx.level, ctx.shelf, WorkService.takeCarried(carried, Items.GLASS_BOTTLE, held))
        if (!rest.isEmpty) carried.addItem(rest)
        return null
    }

    private val GLASS: ItemKind by lazy { ItemStack(Items.GLASS_BOTTLE).kind }

    /** Fills the held bottles at the water, then delivers the filled bottles to the order. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        val fill = arrival as? ToFillBottles ?: return false
        // Farther than 4 blocks from the water, the arrival is consumed without filling.
        if (!WorkService.near(ctx.villager, fill.spot.water, 4.0)) return true

        val carried = ctx.villager.inventory
        var filled = 0
        // One bottle at a time, up to the order's room. Removing the glass first can free its slot
        // for the water bottle.
        while (filled < fill.order.room) {
            val slot = (0 until carried.containerSize)
                .firstOrNull { carried.getItem(it).`is`(Items.GLASS_BOTTLE) }
                ?: break
            carried.removeItem(slot, 1)
            val rest = carried.addItem(waterBottle())
            if (!rest.isEmpty) {
                // No room for the water: the glass goes back and filling stops.
                carried.addItem(ItemStack(Items.GLASS_BOTTLE))
                break
            }
            filled++
        }
        // With nothing filled there is no sound and no delivery.
        if (filled == 0) return true

        ctx.level.playSound(null, fill.spot.water, SoundEvents.BOTTLE_FILL, SoundSource.NEUTRAL, 1f, 1f)
        ctx.level.gameEvent(ctx.villager, GameEvent.FLUID_PICKUP, fill.spot.water)
        Tools.swing(ctx.villager)

        // Replaces the current task with delivery of exactly the number filled.
        ctx.worker.task = StationSupply.deliver(ctx, fill.order, filled)
        return true
    }
}
