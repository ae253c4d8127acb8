/*
 * Moves fuel from the work shelf into the station container. decide acts only when the station
 * block is a Container and some shelf stack is shelf fuel that either fits its fuel slot or could
 * go to the villager; it then walks to the station first, and moves on a later call once the
 * villager is there.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.world.FuelSlots
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.world.Container
import net.minecraft.world.item.ItemStack

/** Moves shelf fuel into the station's fuel slot through FuelSlots; what does not fit goes to
 *  the villager's inventory, and what the villager cannot carry stays on the shelf. */
object ShelfFuel {
    fun decide(ctx: WorkContext): Task? {
        val station = station(ctx) ?: return null
        if (!movable(ctx, station)) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        move(ctx, station)
        return null
    }

    private fun station(ctx: WorkContext): Container? =
        ctx.level.getBlockEntity(ctx.station) as? Container

    private fun movable(ctx: WorkContext, station: Container): Boolean =
        ShelfAccess.at(ctx.level, ctx.shelf)?.items.orEmpty().any { stack ->
            val slot = shelfFuelSlot(station, stack) ?: return@any false
            // The one-item copy asks whether the villager could take any of it, because a full
            // fuel slot still leaves the inventory as a destination.
            FuelSlots.room(station, slot, stack) > 0 ||
                ctx.villager.inventory.canAddItem(stack.copyWithCount(1))
        }

    private fun shelfFuelSlot(station: Container, stack: ItemStack): Int? =
        if (FuelSlots.isShelfFuel(stack)) FuelSlots.slot(station, stack) else null

    private fun move(ctx: WorkContext, station: Container) {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return
        var moved = false
        for (index in 0 until shelf.containerSize) {
            val stack = shelf.getItem(index)
            val slot = shelfFuelSlot(station, stack) ?: continue
            // Taking the whole stack empties the shelf slot, so whatever neither destination
            // accepts must be set back.
            val taken = shelf.removeItem(index, stack.count)
            if (FuelSlots.put(station, slot, taken) > 0) moved = true
            if (!taken.isEmpty) {
                val left = ctx.villager.inventory.addItem(taken)
                if (left.count < taken.count) moved = true
                if (!left.isEmpty) shelf.setItem(index, left)
            }
        }
        // The shelf is marked changed and the work sound played only when some fuel actually left
        // the shelf.
        if (!moved) return
        shelf.setChanged()
        ctx.villager.playWorkSound()
    }
}
