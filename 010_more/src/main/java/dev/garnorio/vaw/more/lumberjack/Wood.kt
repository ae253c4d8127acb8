package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.process.Crafting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Turns carried logs into planks and planks into sticks to serve plank and
 * stick orders. The plank for a log is found by asking the recipe book,
 * trying each plank in the game and taking the first that crafts from it.
 */
object Wood {

    // Per log: the plank it crafts into, or null when none does.
    private val planks = HashMap<Item, Item?>()

    // Logs held back while stick or plank orders are waiting.
    private const val LOGS_KEPT = 4

    /**
     * After clearing, each log's plank is looked up in the recipe book again.
     */
    fun clear() = planks.clear()

    /**
     * The first plank that the recipe book crafts from a [log], or null.
     * Cached per log.
     */
    fun planksOf(level: ServerLevel, log: Item): Item? = planks.getOrPut(log) {
        // getOrPut treats a stored null as absent, so a log with no plank searches the tag again
        // on every call. The order of the plank tag decides which plank is chosen.
        BuiltInRegistries.ITEM.getTagOrEmpty(ItemTags.PLANKS)
            .map { it.value() }
            .firstOrNull { Crafting.plan(level, it, listOf(ItemStack(log))) != null }
    }

    /** Whether [stack] is a plank. */
    fun holds(stack: ItemStack): Boolean = stack.`is`(ItemTags.PLANKS)

    /** How many of [item] to keep: [LOGS_KEPT] for logs while wood orders
     *  are waiting, none otherwise. */
    fun keeps(ctx: WorkContext, item: Item): Int =
        if (ItemStack(item).`is`(ItemTags.LOGS) && waiting(ctx)) LOGS_KEPT else 0

    /** Whether sticks, or the planks of any carried log, are on order. */
    private fun waiting(ctx: WorkContext): Boolean =
        WorkService.ordersFor(ctx, Items.STICK).isNotEmpty() ||
            carriedLogs(ctx).mapNotNull { planksOf(ctx.level, it) }
                .any { WorkService.ordersFor(ctx, it).isNotEmpty() }

    /** The distinct log items in her inventory. */
    private fun carriedLogs(ctx: WorkContext): List<Item> =
        ctx.villager.inventory.items
            .filter { !it.isEmpty && it.`is`(ItemTags.LOGS) }
            .map { it.item }
            .distinct()

    fun decide(ctx: WorkContext): Task? {
        // Stick orders are served before plank orders.
        sticks(ctx)?.let { return it }
        // Otherwise the first plank order she can serve from a carried log.
        for (log in carriedLogs(ctx)) {
            val plank = planksOf(ctx.level, log) ?: continue
            onDemand(ctx, plank)?.let { return it }
        }
        return null
    }

    private fun sticks(ctx: WorkContext): Task? {
        // There is nothing to do for sticks when madeFor finds nothing among the stick orders.
        if (OnDemand.madeFor(WorkService.ordersFor(ctx, Items.STICK)) == null) return null
        // No sticks craftable yet: make planks from a carried log first.
        if (planFor(ctx, Items.STICK) == null) {
            val plank = carriedLogs(ctx)
                .firstNotNullOfOrNull { planksOf(ctx.level, it) } ?: return onDemand(ctx, Items.STICK)
            // If no carried log has a plank, or no planks can be made, the stick orders still go
            // through onDemand.
            return make(ctx, plank) ?: onDemand(ctx, Items.STICK)
        }
        return onDemand(ctx, Items.STICK)
    }

    /** Delivers, makes or idles for the orders of [output]. */
    private fun onDemand(ctx: WorkContext, output: Item): Task? {
        val orders = WorkService.ordersFor(ctx, output)
        // The step depends on the orders, how many of output she carries, and whether it can be
        // crafted now.
        return when (val step = OnDemand.next(
            orders, ctx.villager.inventory.countItem(output), planFor(ctx, output) != null
        )) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, output, step.count)
            OnDemandStep.Make -> make(ctx, output)
            OnDemandStep.Idle -> null
        }
    }

    private fun planFor(ctx: WorkContext, output: Item) =
        Crafting.plan(ctx.level, output, ctx.villager.inventory.items.toList())

    /** One batch of [output], its ingredients taken out of her pack. */
    private fun make(ctx: WorkContext, output: Item): Task? {
        val plan = planFor(ctx, output) ?: return null
        // The task gets a copy, so the plan's result stack is not shared with it.
        return WorkService.make(ctx, plan.result.copy(), false) {
            val inventory = ctx.villager.inventory
            // The plan is computed again when the task runs, so it takes
            // exactly what the inventory holds at that moment.
            val fresh = planFor(ctx, output) ?: return@make false
            // Each entry is an inventory slot and how many to remove from it.
            fresh.takes.forEach { (slot, count) -> inventory.removeItem(slot, count) }
            inventory.setChanged()
            true
        }
    }
}
