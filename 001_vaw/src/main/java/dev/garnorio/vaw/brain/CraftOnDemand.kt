package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/** On-demand crafting: crafts [output] from the shelf's items when an order asks for it,
 *  and delivers what the villager carries to the ordering shelf. */
class CraftOnDemand(private val output: Item) : Job {
    override fun holds(stack: ItemStack) = stack.`is`(output)

    override fun decide(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val plan = Crafting.plan(ctx.level, output, shelf.items.toList())
        // Passing plan != null tells OnDemand.next whether the shelf's items can craft the output
        // right now.
        return when (val step = OnDemand.next(WorkService.ordersFor(ctx, output), ctx.villager.inventory.countItem(output), plan != null)) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, output, step.count)
            OnDemandStep.Make -> WorkService.make(
                ctx,
                plan!!.result,
                false,
            ) {
                // The shelf items are taken inside make's callback, not when the plan is chosen.
                Crafting.consume(ctx.level, ctx.shelf, plan)
            }
            OnDemandStep.Idle -> null
        }
    }
}
