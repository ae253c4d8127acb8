package dev.garnorio.vaw.logic.book

import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.requirement.RequirementStatus
import kotlin.random.Random

/**
 * Filters run in order, so requirement evaluation, the costliest check, runs only for customers
 * that already have a free slot, lack the book and have a fitting output.
 */
object BookDelivery {

    /**
     * The customers a standing printer may feed, in shuffled order: those with a free slot, without
     * the book yet, with an output that fits and whose requirements are satisfied.
     */
    fun customers(
        customers: List<BookCustomer>,
        book: ItemRef,
        fits: (output: String) -> Boolean,
        random: Random = Random.Default,
    ): List<BookCustomer> = customers
        .filter { it.contents.freeSlots > 0 }
        .filter { it.contents.count(book) == 0 }
        .filter { customer -> customer.outputs.any(fits) }
        .filter { customer -> satisfied(customer) }
        .shuffled(random)

    /**
     * Requirements are judged against the shelf as it stands now, before the book is added.
     */
    private fun satisfied(customer: BookCustomer): Boolean =
        RequirementEvaluator.evaluate(customer.requirements, customer.contents) == RequirementStatus.Satisfied
}
