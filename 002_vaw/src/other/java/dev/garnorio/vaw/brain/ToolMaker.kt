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

/**
 * The toolsmith. A maker first delivers any carried tool that answers an open order
 * at a nearby tool station's shelf; otherwise they craft for the first order, picking
 * the plan by material from what lies on their own shelf.
 */
class ToolMaker(private val maker: Profession) : Job {
    override fun holds(stack: ItemStack) = Requirements.toolTagsMadeBy(maker).any { stack.matches(it) }

    override fun decide(ctx: WorkContext): Task? {
        // Tool stations in range, leaving out our own and any we have skipped.
        val here = ctx.station.toPos()
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
        val stations = Stations.toolStations(ctx.level, ctx.station, range, ctx.now)
            .filter { it.station != here && !ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }
        val orders = ToolOrders.forMaker(maker, stations)
        // A carried tool that answers an order is delivered before anything is crafted.
        orders.forEach { order ->
            ctx.villager.inventory.items
                .firstOrNull { !it.isEmpty && ToolOrders.answers(order, it.item.id, McItemCatalog) }
                ?.let { carried ->
                    val shelf = order.station.shelf.toBlockPos()
                    // This returns from decide itself, not just the lambda, so the first order, in
                    // list order, that a carried item answers wins and nothing is crafted.
                    return WorkService.walk(ctx, shelf, Arrival.DeliverOne(shelf, carried.item))
                }
            Unit
        }
        // Crafting only ever serves the first order; with no open orders the maker has nothing to
        // do.
        val order = orders.firstOrNull() ?: return null
        val plan = bestPlan(ctx, order) ?: return null
        return WorkService.make(ctx, plan.result, false) { Crafting.consume(ctx.level, ctx.shelf, plan) }
    }

    /** The best craftable answer to an order, ranked by material and the station's preference. */
    private fun bestPlan(ctx: WorkContext, order: ToolOrder): Crafting.Plan? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val items = shelf.items.toList()
        // A tool tag id that does not parse gives no plan, so decide returns null for this turn.
        val tag = TagKey.create(Registries.ITEM, Identifier.tryParse(order.station.toolTag.id) ?: return null)
            ?: return null
        val plans = BuiltInRegistries.ITEM.getTagOrEmpty(tag)
            .filter { ToolOrders.answers(order, it.value().id, McItemCatalog) }
            .mapNotNull { Crafting.plan(ctx.level, it.value(), items) }
        fun materialOf(plan: Crafting.Plan): String {
            // The keys of takes index into items, so the plan's material is the best among the
            // shelf stacks it would consume.
            val materials = plan.takes.keys.map { items[it].item.id }
            return MaterialLadder.best(materials, McItemCatalog)
        }
        return MaterialLadder.byMaterial(
            plans, McItemCatalog, order.station.prefer, ::materialOf) { it.result.item.id }.firstOrNull()
    }
}
