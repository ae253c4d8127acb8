package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.ShelfAccess

import net.minecraft.tags.ItemTags
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * The Lumberjack: fells the grove's trees with an axe taken from the station's shelf,
 * and otherwise plants, composts and handles wood.
 */
object LumberjackJob : Job {
    override fun tools(): List<ItemRef> = listOf(ItemRef("minecraft:axes", isTag = true))

    /**
     * Takes an axe first; with one in hand she fells, otherwise she plants, composts and
     * handles wood, and only pulls the stowed axe back out when a felling is pending.
     */
    override fun decide(ctx: WorkContext): Task? {
        // takeAxe returns null after moving an axe into hand, so the same call goes on to decide
        // with the axe already working.
        takeAxe(ctx)?.let { return it }
        val grove = Grove.of(ctx.level, ctx.station, ctx.now)
        // Only the working slot counts here. A stowed axe falls through to the non-felling jobs
        // below.
        if (Tools.working(ctx.villager).`is`(ItemTags.AXES)) {
            Felling.decide(ctx, grove)?.let { return it }
            // No felling is pending, so the axe goes back to the station and planting or wood work
            // can resume on a later call.
            return parkAxe(ctx)
        }
        Planting.decide(ctx)?.let { return it }
        Composting.decide(ctx)?.let { return it }
        Wood.decide(ctx)?.let { return it }
        if (Felling.next(ctx, grove) == null) return null
        // pullAxe returns null both after unstowing and when nothing is stowed, so Felling.decide
        // runs in either case.
        return pullAxe(ctx) ?: Felling.decide(ctx, grove)
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Felling claims the arrival first. Planting only sees arrivals that Felling did not
        // handle.
        if (!Felling.arrive(ctx, arrival)) Planting.arrive(ctx, arrival)
    }

    /** The larger of the planting and composting shares, plus the wood share. */
    override fun keeps(ctx: WorkContext, item: Item): Int =
        maxOf(Planting.keeps(ctx.level, ctx.station, ctx.villager, item), Composting.keeps(ctx, item)) + Wood.keeps(ctx, item)

    override fun freeSlotsNeeded(ctx: WorkContext) = 3

    override fun holds(stack: ItemStack): Boolean = Wood.holds(stack)

    override fun unstowsAtShiftStart(): Boolean = false

    override fun stowsAtShiftEnd(): Boolean = false

    /** Parks a working axe; otherwise lets composting wind down. */
    override fun offShift(ctx: WorkContext): Task? =
        (if (Tools.working(ctx.villager).`is`(ItemTags.AXES)) parkAxe(ctx) else null)
            ?: Composting.offShift(ctx)

    /** Takes an axe from the shelf when she holds none, walking to the station first. */
    private fun takeAxe(ctx: WorkContext): Task? {
        // A stowed axe counts as held, so a villager who parked hers never takes a second one from
        // the shelf.
        if (Tools.held(ctx.villager).any { it.`is`(ItemTags.AXES) }) return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        if (shelf.items.none { it.`is`(ItemTags.AXES) }) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        // If the take returns nothing, she is left without an axe and decide carries on without
        // felling.
        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(ItemTags.AXES) }.firstOrNull()
            ?.let { Tools.setWorking(ctx.villager, it) }
        return null
    }

    private fun parkAxe(ctx: WorkContext): Task? {
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        Tools.stow(ctx.villager)
        showAxe(ctx)
        return null
    }

    /** Brings a stowed axe back to hand at the station; does nothing unless one is stowed. */
    private fun pullAxe(ctx: WorkContext): Task? {
        if (!Tools.stowed(ctx.villager).`is`(ItemTags.AXES)) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        Tools.unstow(ctx.villager)
        showAxe(ctx)
        return null
    }

    /** Refreshes the chopping block at the station (see [ChoppingBlockEntity.refresh]). */
    private fun showAxe(ctx: WorkContext) {
        (ctx.level.getBlockEntity(ctx.station) as? ChoppingBlockEntity)?.refresh(ctx.level)
    }
}
