package dev.garnorio.vaw.brain

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.tool.MaterialLadder
import dev.garnorio.vaw.logic.tool.ToolOrder
import dev.garnorio.vaw.logic.tool.ToolOrders
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.item.ItemStack

/** Makes the tools this profession produces for nearby tool stations and delivers them to their shelves. */
class ToolMaker(private val maker: Profession) : Job {

    // any tool from a tag this profession makes
    override fun holds(stack: ItemStack) = Requirements.toolTagsMadeBy(maker).any { stack.matches(it) }

    /**
     * Null when no order can be delivered or crafted.
     */
    override fun decide(ctx: WorkContext): Task? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
        // other stations in range whose shelves aren't currently skipped
        val stations = Stations.toolStations(ctx.level, ctx.station, range, ctx.now)
            .filterNot { it.station == ctx.station.toPos() || ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }
        val orders = ToolOrders.forMaker(maker, stations)

        // a carried tool that answers an order is delivered to that station's shelf first
        for (order in orders) {
            // Only one carried tool is delivered per decision, the first that answers the earliest
            // matching order.
            val tool = ctx.villager.inventory.items.firstOrNull { !it.isEmpty && ToolOrders.answers(order, it.item.id, McItemCatalog) } ?: continue
            val out = order.station.shelf.toBlockPos()
            return WorkService.walk(ctx, out, Arrival.DeliverOne(out, tool.item))
        }

        // otherwise craft for the first order that has a buildable plan
        val plan = orders.firstNotNullOfOrNull { bestPlan(ctx, it) } ?: return null
        // Shelf items are used up by the callback passed to make, not here.
        return WorkService.make(ctx, plan.result, false) { Crafting.consume(ctx.level, ctx.shelf, plan) }
    }

    /** The plan for one tool order: tools in the order's tag that answer it and can be crafted
     *  from the shelf's items, ranked by [MaterialLadder] with the station's preference. */
    private fun bestPlan(ctx: WorkContext, order: ToolOrder): Crafting.Plan? {
        // Without a shelf at ctx.shelf, no order gets a plan and decide returns null.
        val items = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.toList() ?: return null
        // A tag id that doesn't parse yields no plan for this order, so the next order is tried.
        val result = Identifier.tryParse(order.station.toolTag.id) ?: return null
        val tag = TagKey.create(Registries.ITEM, result)
        // An unknown tag gives an empty list, so there are no candidates rather than a failure.
        val candidates = BuiltInRegistries.ITEM.getTagOrEmpty(tag)
            .filter { ToolOrders.answers(order, it.value().id, McItemCatalog) }
            .mapNotNull { Crafting.plan(ctx.level, it.value(), items) }
        // Used both to drop plans that take no ladder material and to rank the rest, so it runs
        // twice for each kept plan.
        val materialOf = { p: Crafting.Plan -> bestMaterial(items, p) }
        // only plans that take some ladder material are ranked
        return MaterialLadder.byMaterial(candidates.filter { materialOf(it) != null }, McItemCatalog,
            order.station.prefer, materialOf, ::planResultId).firstOrNull()
    }

    /** Best ladder material among the shelf items the plan takes, by slot; null when none of
     *  them is on the ladder. */
    private fun bestMaterial(items: List<ItemStack>, plan: Crafting.Plan): String? =
        MaterialLadder.best(plan.takes.keys.map { items[it].item.id }, McItemCatalog)

    /** Item id of the tool a plan results in. */
    private fun planResultId(plan: Crafting.Plan): String = plan.result.item.id
}
