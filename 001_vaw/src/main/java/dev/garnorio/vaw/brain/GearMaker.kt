package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.matches
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.DyedItemColor

/**
 * A job that crafts the gear missing from its armory out of the shelf's stock, and carries
 * finished gear back to the armory.
 */
class GearMaker(private val profession: Profession) : Job {

    /** Whether [stack] is gear this profession makes. */
    override fun holds(stack: ItemStack): Boolean = Armories.isGear(profession, stack)

    /**
     * Delivering gear already carried comes before any crafting. Returns null when there is no
     * armory, no shelf, or no missing gear with a plan.
     */
    override fun decide(ctx: WorkContext): Task? {
        val spot = Armories.of(ctx) ?: return null
        Armories.carriedTo(ctx, spot, profession)?.let { carried ->
            return WorkService.walk(ctx, carried.pos, AtArmory(carried))
        }
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val items = shelf.items.toList()
        // One item per slot that the profession's requirements keep back is never spent.
        val kept = keptLast(items)
        val needing = Armories.allMissing(ctx, spot, profession)

        // Missing gear is tried in order, and the first one with a workable plan wins. A slot of 5
        // with a keep-last match can spare only 4.
        val plan = needing.firstNotNullOfOrNull { missing ->
            bestPlan(ctx, Armories.candidates(missing.items), items, takeable = { i -> items[i].count - kept[i] })
        } ?: return null

        // A dyeable result takes the colour of the first dye on the shelf.
        val c = dyeFor(plan.result, items)
        // When applying the dye yields null, the undyed result is made instead.
        val result = if (c != null) DyedItemColor.applyDyes(plan.result.copy(), listOf(c.second)) ?: plan.result else plan.result

        // Crafting succeeds only if the ingredients, and the dye when one is used, can be taken.
        return WorkService.make(ctx, result, false) {
            // The dye is taken first, sparing a last kept one, and goes back when the ingredients
            // can't be consumed, so a failed craft spends nothing.
            val dye = c?.let { (stack) -> ShelfAccess.take(ctx.level, ctx.shelf, 1, ::keepsLast) { it.`is`(stack.item) } }
            if (dye?.isEmpty() == true) return@make false
            Crafting.consume(ctx.level, ctx.shelf, plan).also { made ->
                if (!made) dye?.forEach { ShelfAccess.insert(ctx.level, ctx.shelf, it) }
            }
        }
    }

    /** Per slot of [items], 1 if the profession's keep-last list matches it, else 0. */
    private fun keptLast(items: List<ItemStack>): IntArray = IntArray(items.size) { i -> if (keepsLast(items[i])) 1 else 0 }

    /** Whether the profession's keep-last list matches [stack]. */
    private fun keepsLast(stack: ItemStack): Boolean =
        (Requirements.forProfession(profession)?.keptLast ?: emptyList()).any { stack.matches(it) }

    /** The first dye stack on the shelf and its colour; null when [result] takes no dye, or the
     *  shelf holds none. */
    private fun dyeFor(result: ItemStack, shelf: List<ItemStack>): Pair<ItemStack, DyeColor>? {
        if (!result.`is`(ItemTags.CAULDRON_CAN_REMOVE_DYE)) return null
        // Empty stacks are skipped. The !! below holds because this filter already found the
        // component.
        val dye = shelf.firstOrNull { !it.isEmpty && it.get(DataComponents.DYE) != null } ?: return null
        return dye to dye.get(DataComponents.DYE)!!
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Arrivals other than AtArmory are ignored, and nothing is stored when the armory spot is
        // gone.
        val at = arrival as? AtArmory ?: return
        Armories.of(ctx)?.let { Armories.store(ctx, it, at.armory, profession) }
    }
}
