package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.process.MadeForOthers
import dev.garnorio.vaw.logic.process.Making
import dev.garnorio.vaw.process.Crafting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/** Makes the items the profession makes for the pantry from carried and shelf stock, and tells
 *  how many of an input the job keeps back for that, as MadeForOthers computes. */
object PantryMaking {

    fun decide(ctx: WorkContext): Task? {
        val made = made(ctx)
        made.forEach { product ->
            val wanted = WorkService.wanted(ctx, ItemStack(product))
            // Skip products the villager already carries enough of.
            if (wanted <= ctx.villager.inventory.countItem(product)) return@forEach
            // A product with no stock or no plan falls through to the next one.
            val stores = carriedAndShelf(ctx) ?: return@forEach
            val plan = Crafting.plan(ctx.level, product, stores) ?: return@forEach
            // Only the first product that can be planned is made, in madeForPantry order.
            return WorkService.make(ctx, plan.result, false) { consumeCarriedAndShelf(ctx, plan) }
        }
        return null
    }

    /** How many of one input the job keeps back for the items it makes. */
    fun keeps(ctx: WorkContext, input: Item): Int {
        val recipes = made(ctx).map { product -> product to Crafting.ingredients(ctx.level, product) }
        // No recipe batch accepts the input, so nothing is kept back and the lines are not built.
        if (recipes.none { (_, batches) -> batches.any { batch -> batch.any { it(input) } } }) return 0
        val lines = recipes.map { (product, batches) ->
            Making(
                WorkService.wanted(ctx, ItemStack(product)),
                ctx.villager.inventory.countItem(product),
                batches)
        }
        // Sums each item across slots, e.g. stacks of 16 and 5 of one item count as 21.
        val given = buildMap<Item, Int> {
            ctx.villager.inventory.items.filterNot { it.isEmpty }
                .forEach { merge(it.item, it.count) { a, b -> a + b } }
        }
        // An input absent from the result keeps back 0.
        return MadeForOthers.keeps(lines, given)[input] ?: 0
    }

    /** Items the profession makes for the pantry; unknown ids are skipped. */
    private fun made(ctx: WorkContext): List<Item> =
        Requirements.madeForPantry(ctx.profession)
            .mapNotNull { Identifier.tryParse(it) }
            .mapNotNull { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
}
