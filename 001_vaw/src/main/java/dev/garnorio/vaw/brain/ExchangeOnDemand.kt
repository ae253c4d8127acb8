/*
 * Runs the order cycle for an exchange workplace: it looks up the profession's declared exchange
 * and checks that the shelf holds enough input for one output. OnDemand then chooses between
 * delivering carried output, making one more, or idling. Making takes exactly inputPerOutput
 * matching items from the shelf and reports success only when the full amount was taken.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.itemOf
import dev.garnorio.vaw.world.matches
import net.minecraft.world.item.ItemStack

/** The exchange workplace's [OnDemand] order cycle: its output is the profession's declared
 *  exchange `output`, made from `inputPerOutput` of the declared `input` on the shelf. */
class ExchangeOnDemand(
    private val profession: Profession,
) : Job {
    /**
     * Compares registry ids, so a profession with no declared exchange holds nothing.
     */
    override fun holds(stack: ItemStack): Boolean = Requirements.exchangeFor(profession)?.output == stack.item.id

    override fun decide(ctx: WorkContext): Task? {
        // With no exchange entry for the profession, the job never acts.
        val entry = Requirements.exchangeFor(profession) ?: return null
        val out = itemOf(entry.output)
        val perOutput = Requirements.exchangeRate().inputPerOutput
        val snapshot = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        // The snapshot only gates the choice; the take inside the make callback checks the amount
        // again rather than trusting this count.
        val inputsPresent = snapshot.takeable(entry.input, false) >= perOutput
        return when (val step = OnDemand.next(WorkService.ordersFor(ctx, out), ctx.villager.inventory.countItem(out), inputsPresent)) {
            is OnDemandStep.Deliver -> {
                WorkService.deliver(
                    ctx,
                    step.order,
                    out,
                    step.count,
                )
            }

            OnDemandStep.Make -> {
                WorkService.make(
                    ctx,
                    ItemStack(out),
                    false,
                ) {
                    // Taking is all-or-nothing: with inputPerOutput 4 and only 3 matching items
                    // taken, those 3 go back to the shelf and the make reports false.
                    val taken =
                        ShelfAccess
                            .take(ctx.level, ctx.shelf, perOutput, false) {
                                it.matches(
                                    entry.input,
                                )
                            }
                    if (taken.sumOf { it.count } ==
                        perOutput
                    ) {
                        true
                    } else {
                        // Not enough input: put back what was taken.
                        taken.forEach { ShelfAccess.insert(ctx.level, ctx.shelf, it) }
                        false
                    }
                }
            }

            OnDemandStep.Idle -> {
                null
            }
        }
    }
}
