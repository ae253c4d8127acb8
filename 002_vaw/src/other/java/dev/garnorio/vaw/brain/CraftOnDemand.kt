/*
 * Picks a villager's next task for one craftable item. The shelf orders for the item, the count
 * the villager already carries, and whether the shelf's items allow a craft all go to
 * OnDemand.next. The step it returns becomes a delivery, a craft or nothing.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * In-store crafting on demand: a shelf order meeting a craftable item, crafted on the
 * spot from the shelf's own items ([Crafting]).
 */
class CraftOnDemand(private val output: Item) : Job {
    override fun holds(stack: ItemStack): Boolean = stack.`is`(output)

    override fun decide(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // Plans from a list copy of the shelf's items; a null plan is passed on as false.
        val plan = Crafting.plan(ctx.level, output, shelf.items.toList())
        return when (val step = OnDemand.next(
            WorkService.ordersFor(ctx, output),
            ctx.villager.inventory.countItem(output),
            plan != null,
        )) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, output, step.count)
            // plan!! throws if Make comes back with a null plan; Crafting.consume is the block
            // handed to make.
            OnDemandStep.Make -> WorkService.make(ctx, plan!!.result, false) { Crafting.consume(ctx.level, ctx.shelf, plan) }
            OnDemandStep.Idle -> null
        }
    }
}
