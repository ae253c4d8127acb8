/*
 * Sends a villager to buy missing shelf goods from a wandering trader, in three steps. decide
 * checks that the shelf holds emeralds and that some wanted, absent item is affordable, then
 * follows the nearest live, unskipped trader. trade spends the emeralds, hands over the goods and
 * any change, and walks the villager back. restock then shelves what it carries. plan is rebuilt
 * from a fresh snapshot at each step, so a trade may buy less if the shelf changed meanwhile.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.TraderOffers
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.trade.TraderBudget
import dev.garnorio.vaw.logic.trade.VillageOffer
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB

object Trading {

    fun decide(ctx: WorkContext): Task? {
        // Villagers that are off shift never start a trading trip.
        if (!ctx.worker.working) return null

        val snapshot = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        if (snapshot.emeralds == 0) return null

        val offers = plan(ctx, snapshot)
        // A trip is only made if the emeralds buy at least one planned item; spent 0 means they
        // buy nothing.
        if (offers.isEmpty() || TraderBudget.spend(offers, snapshot.emeralds).spent == 0) return null

        val trader = nearestTrader(ctx) ?: return null
        return Task.Follow(trader.uuid, Arrival.Trade, ctx.now)
    }

    fun trade(ctx: WorkContext, trader: WanderingTrader) {
        val snapshot = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return
        val offers = plan(ctx, snapshot)
        // A copy of the villager's inventory tests whether bought goods fit, and the real
        // inventory stays untouched until emeralds are taken.
        val wares = SimpleContainer(ctx.villager.inventory.containerSize)
        for (slot in 0 until wares.containerSize) {
            wares.setItem(slot, ctx.villager.inventory.getItem(slot).copy())
        }

        // An offer is accepted only if its stack fits the simulated wares. It is then added there,
        // so later offers see less space.
        val result = TraderBudget.spend(offers, snapshot.emeralds) { _, offer ->
            val goods = stack(offer, offer.count)
            wares.canAddItem(goods).also { if (it) wares.addItem(goods) }
        }
        if (result.spent == 0) return

        // Takes all emeralds seen in the snapshot, and the unspent part returns as change. For
        // example, 10 taken and 7 spent gives 3 back.
        val taken = ShelfAccess.take(ctx.level, ctx.shelf, snapshot.emeralds, false) { it.`is`(Items.EMERALD) }
        val change = taken.sumOf { it.count } - result.spent
        // Keeps offer order and sums offers of the same item, so restock gets one total per item.
        val bought = LinkedHashMap<Item, Int>()
        for (offer in offers) {
            val amount = result.items(offer)
            if (amount == 0) continue
            val goods = stack(offer, amount)
            bought.merge(goods.item, amount, Int::plus)
            give(ctx, goods)
        }
        if (change > 0) give(ctx, ItemStack(Items.EMERALD, change))

        trader.playSound(SoundEvents.WANDERING_TRADER_YES, 1f, 1f)

        // Heads back to the shelf with the purchase list, and resets the best distance and
        // progress tick so the new walk is tracked from scratch.
        ctx.worker.task = WorkService.walk(ctx, ctx.shelf, Arrival.Restock(bought))
        ctx.worker.walkClosest = Double.MAX_VALUE
        ctx.worker.walkProgressAt = ctx.now
    }

    fun restock(ctx: WorkContext, arrival: Arrival.Restock) {
        for ((item, count) in arrival.bought) {
            val goods = WorkService.takeCarried(ctx.villager.inventory, item, count)
            if (goods.isEmpty) continue
            // Saved before restocking to tell afterwards whether any of it was placed.
            val wanted = goods.count

            // Overflow goes back into the villager's inventory, and anything restock returns is
            // given again, dropping at the villager if it won't fit.
            val left = EmeraldOrders.restock(ctx.level, ctx.shelf, ctx.station, ctx.profession, goods) { overflow ->
                ctx.villager.inventory.addItem(overflow)
            }
            if (!left.isEmpty) give(ctx, left)

            // Award only for stock that actually landed somewhere.
            if (left.count < wanted) VillageAdvancements.award(ctx.level, VillageAdvancement.TRADE_ROUTE, ctx.villager)
        }
    }

    private fun plan(ctx: WorkContext, snapshot: ShelfSnapshot): List<VillageOffer> {
        val requirements = Requirements.forProfession(ctx.profession) ?: return emptyList()
        // Keeps only alternatives with zero shelf stock and drops groups left empty, so only
        // wholly missing items are bought.
        val wants = requirements.groups
            .flatMap { RequirementEvaluator.wantedAlternatives(it, snapshot) }
            .map { alternatives -> alternatives.filter { snapshot.count(it) == 0 } }
            .filter { it.isNotEmpty() }
        return TraderBudget.choose(wants, TraderOffers.forVillage(), McItemCatalog)
    }

    private fun nearestTrader(ctx: WorkContext): WanderingTrader? {
        val range = (CoreConfig.get(CoreConfig.DEPOSIT_RANGE) as Number).toInt().toDouble()
        return ctx.level.getEntitiesOfClass(WanderingTrader::class.java, AABB(ctx.station).inflate(range)) { it.isAlive }
            .filterNot { ctx.worker.skipped(it.blockPosition(), ctx.now) }
            .minByOrNull { it.distanceToSqr(ctx.villager) }
    }

    /**
     * Offer items are identifier strings resolved through the item registry.
     */
    private fun stack(offer: VillageOffer, count: Int): ItemStack =
        ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(offer.item)), count)

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // Whatever the inventory can't hold is spawned as an item at the villager's location.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }
}
