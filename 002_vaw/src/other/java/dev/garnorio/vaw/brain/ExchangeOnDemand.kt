package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.getId
import dev.garnorio.vaw.world.itemOf
import dev.garnorio.vaw.world.matches
import net.minecraft.world.item.ItemStack

/**
 * In-store fulfillment of the profession's exchange: a shelf order for the exchange
 * output is met on the spot when the shelf holds enough input -
 * [Requirements.exchangeRate]'s input per output, taken back onto the shelf if the full
 * amount can't be taken.
 */
class ExchangeOnDemand(private val profession: Profession) : Job {
    override fun holds(stack: ItemStack): Boolean =
        Requirements.exchangeFor(profession)?.output == stack.item.getId()

    override fun decide(ctx: WorkContext): Task? {
        val exchange = Requirements.exchangeFor(profession) ?: return null
        val output = itemOf(exchange.output)
        // For example, an inputPerOutput of 4 means four input items are taken for each single
        // output.
        val perOutput = Requirements.exchangeRate().inputPerOutput
        // This snapshot only decides whether to make. The real take below may still find less.
        val shelf = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        return when (val step = OnDemand.next(
            WorkService.ordersFor(ctx, output),
            ctx.villager.inventory.countItem(output),
            shelf.takeable(exchange.input, false) >= perOutput,
        )) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, output, step.count)
            OnDemandStep.Make -> WorkService.make(ctx, ItemStack(output), false) {
                val taken = ShelfAccess.take(ctx.level, ctx.shelf, perOutput, false) {
                    it.matches(exchange.input)
                }
                // The shelf may have changed since the snapshot. If exactly perOutput is not
                // taken, everything taken goes back and the make reports failure.
                if (taken.sumOf { it.count } == perOutput) true
                else {
                    for (stack in taken) ShelfAccess.insert(ctx.level, ctx.shelf, stack)
                    false
                }
            }
            OnDemandStep.Idle -> null
        }
    }
}
