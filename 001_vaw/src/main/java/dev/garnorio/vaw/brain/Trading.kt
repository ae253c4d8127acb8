package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.TraderOffers
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.trade.TraderBudget
import dev.garnorio.vaw.logic.trade.VillageOffer
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess

import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB

/**
 * The wandering-trader round trip. Villagers with emeralds on their shelf find a
 * trader near the workstation, spend the emeralds on what the profession still
 * lacks, walk the goods home, and restock with them.
 */
object Trading {

    /**
     * Go and meet the nearest trader near the workstation, but only when the
     * shelf's emeralds can buy something the profession wants.
     */
    fun decide(ctx: WorkContext): Task? {
        if (!ctx.worker.working) return null
        val snapshot = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        if (snapshot.emeralds == 0) return null // nothing to spend; no point walking

        val chosen = plan(ctx, snapshot)
        // The budget is spent once here without the fit check, so no trip is made when the
        // emeralds cannot afford any planned offer.
        if (chosen.isEmpty() || TraderBudget.spend(chosen, snapshot.emeralds).spent == 0) return null
        val trader = nearestTrader(ctx) ?: return null
        return Task.Follow(trader.uuid, Arrival.Trade, ctx.now)
    }

    /**
     * Spend the shelf's emeralds on the planned offers at [trader], carry the
     * goods and any change, then walk back to the shelf to restock.
     *
     * Only offers whose goods fit the villager's inventory are bought; the fit is
     * checked against a copy of the inventory.
     */
    fun trade(ctx: WorkContext, trader: WanderingTrader) {
        val snapshot = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return
        val wanted = plan(ctx, snapshot)

        // The fit check runs on this scratch copy so the real inventory is untouched until the
        // purchase succeeds.
        val room = net.minecraft.world.SimpleContainer(ctx.villager.inventory.containerSize)
        for (slot in 0 until room.containerSize) {
            room.setItem(slot, ctx.villager.inventory.getItem(slot).copy())
        }

        val spend = TraderBudget.spend(wanted, snapshot.emeralds) { _, offer ->
            val basket = stack(offer, offer.count)
            // Each basket that fits is added to the copy, so later offers are checked only against
            // the room still left.
            val fits = room.canAddItem(basket)
            if (fits) room.addItem(basket)
            fits
        }
        if (spend.spent == 0) return

        val pulled = ShelfAccess.take(
            ctx.level, ctx.shelf, snapshot.emeralds,
            keepLast = false,
        ) { it.`is`(Items.EMERALD) }

        // All emeralds are pulled from the shelf; whatever exceeds the price is
        // handed back to the villager as change.
        var weHold = 0
        for (stack in pulled) weHold += stack.count
        // For example, 10 emeralds pulled and 7 spent leaves 3 to hand back as change.
        val owed = weHold - spend.spent

        val bought = LinkedHashMap<Item, Int>()
        for (offer in wanted) {
            val count = spend.items(offer)
            if (count == 0) continue
            val goods = stack(offer, count)
            // Two offers for the same item add up under one key; LinkedHashMap keeps the restock
            // in purchase order.
            bought.merge(goods.item, count, Int::plus)
            give(ctx, goods)
        }
        if (owed > 0) give(ctx, ItemStack(Items.EMERALD, owed))

        trader.playSound(SoundEvents.WANDERING_TRADER_YES, 1f, 1f)
        ctx.worker.task = WorkService.walk(ctx, ctx.shelf, Arrival.Restock(bought))
        // This resets progress tracking for the new walk; starting at Double.MAX_VALUE makes the
        // first measured distance count as closer.
        ctx.worker.walkClosest = Double.MAX_VALUE
        ctx.worker.walkProgressAt = ctx.now
    }

    /** Put the goods bought from the trader towards the profession's orders; leftovers stay with the villager. */
    fun restock(ctx: WorkContext, arrival: Arrival.Restock) {
        for ((item, count) in arrival.bought) {
            val goods = WorkService.takeCarried(ctx.villager.inventory, item, count)
            // Goods no longer carried are skipped.
            if (goods.isEmpty) continue
            val taken = goods.count
            val kept = EmeraldOrders.restock(ctx.level, ctx.shelf, ctx.station, ctx.profession, goods) {
                ctx.villager.inventory.addItem(it)
            }
            if (!kept.isEmpty) give(ctx, kept)
            // The advancement is awarded only when the orders actually took some of the goods.
            if (kept.count < taken) VillageAdvancements.award(ctx.level, VillageAdvancement.TRADE_ROUTE, ctx.villager)
        }
    }

    /**
     * What to spend on. The wanted alternatives across the profession's
     * requirement groups, never anything already on the shelf, matched against
     * the trader's offers.
     */
    private fun plan(ctx: WorkContext, snapshot: ShelfSnapshot): List<VillageOffer> {
        val requirement = Requirements.forProfession(ctx.profession) ?: return emptyList()
        val wanted = requirement.groups
            .flatMap { RequirementEvaluator.wantedAlternatives(it, snapshot) }
            .map { it.filter { id -> snapshot.count(id) == 0 } }
            .filter(List<ItemRef>::isNotEmpty)
        return TraderBudget.choose(wanted, TraderOffers.forVillage(), McItemCatalog)
    }

    private fun nearestTrader(ctx: WorkContext): WanderingTrader? {
        val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE).toDouble()
        // Traders are searched around the workstation, but the nearest is chosen by distance to
        // the villager.
        return ctx.level.getEntitiesOfClass(
            WanderingTrader::class.java,
            AABB(ctx.station).inflate(range),
        ) { it.isAlive }
            .filterNot { ctx.worker.skipped(it.blockPosition(), ctx.now) }
            .minByOrNull { it.distanceToSqr(ctx.villager) }
    }

    private fun stack(offer: VillageOffer, count: Int): ItemStack =
        ItemStack(
            net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(Identifier.parse(offer.item)),
            count,
        )

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // Whatever does not fit in the inventory is dropped at the villager rather than lost.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }
}
