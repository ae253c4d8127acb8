/*
 * Runs an armorer villager's work: carrying finished armour to its armory, forging a missing
 * armory piece, and keeping the blast furnace at its station fed with ore and fuel from its shelf.
 * decide picks the next task and arrive finishes a walk; both reach useFurnace, which empties the
 * output and loads the ore that wantedOre chooses. The ArmorerPlan stored on ctx.worker decides
 * whether ore is smelted for the armory or for one customer's order, and plan() both reads and
 * rewrites it. The smelted set lives on this singleton, so every worker using this job shares it
 * until clear() is called.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.order.NextJob
import dev.garnorio.vaw.logic.order.OrderView
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.ShelfAccess

import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeType

object Armorer : Job {

    /** Ingots the worker has smelted or means to smelt — ours by `holds`. */
    private val smelted = HashSet<Item>()

    /**
     * A stack counts as this job's if its item was ever smelted or considered for smelting here,
     * or if Armories treats it as armorer gear.
     */
    override fun holds(stack: ItemStack) =
        stack.item in smelted || Armories.isGear(Profession.ARMORER, stack)

    /**
     * Smelted ingots are kept back only while restocking, and only while a full stack of them
     * would let the missing piece be crafted; calling plan here may also store a new plan on the
     * worker.
     */
    override fun reserves(ctx: WorkContext, stack: ItemStack) =
        super.reserves(ctx, stack) || (stack.item in smelted && plan(ctx) == ArmorerPlan.Restock && armourWants(ctx, stack))

    /**
     * Checks the output slot (2), then the burning input slot (0), then the ore wantedOre would
     * load next; a full inventory gives false because nothing more could be picked up.
     */
    override fun makesMore(ctx: WorkContext, item: Item): Boolean {
        if (!WorkService.hasFreeSlot(ctx.villager)) return false
        val furnace = Furnaces.at(ctx.level, ctx.station) ?: return false
        // Only this item counts: already in the output, burning now, or the ore we'd load next.
        if (furnace.getItem(2).`is`(item)) return true
        if (smelts(ctx, furnace.getItem(0), item)) return true
        return wantedOre(ctx, furnace)?.let { smelts(ctx, it, item) } == true
    }

    /**
     * An empty slot never counts; otherwise the ore's blasting result must be this exact item.
     */
    private fun smelts(ctx: WorkContext, ore: ItemStack, item: Item) = !ore.isEmpty
        && Furnaces.result(ctx.level, ore, RecipeType.BLASTING)?.`is`(item) == true

    /** Forgets every smelted item. */
    fun clear() { smelted.clear() }

    override fun decide(ctx: WorkContext): Task? {
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        // Carrying finished armour away comes before forging or smelting.
        carryGear(ctx)?.let { return it }
        // Armour is only forged while restocking the armory.
        if (plan(ctx) == ArmorerPlan.Restock) armour(ctx)?.let { return it }

        val furnace = Furnaces.at(ctx.level, ctx.station) ?: return null
        val ore = wantedOre(ctx, furnace)
        if (!Furnaces.finished(furnace) && ore == null) return null    // nothing to take out or smelt
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtFurnace)
        // Already at the station, so the furnace is worked in place and no task is returned.
        useFurnace(ctx, furnace)
        return null
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        when (arrival) {
            is AtArmory -> Armories.of(ctx)?.let { Armories.store(ctx, it, arrival.armory, Profession.ARMORER) }
            // Reached after the walk that decide started toward the station.
            AtFurnace -> Furnaces.at(ctx.level, ctx.station)?.let { useFurnace(ctx, it) }
            else -> Unit
        }
    }

    /** Carried finished armour goes to its armory first. */
    private fun carryGear(ctx: WorkContext): Task? {
        val armory = Armories.of(ctx) ?: return null
        val full = Armories.carriedTo(ctx, armory, Profession.ARMORER) ?: return null
        return WorkService.walk(ctx, full.pos, AtArmory(full))
    }

    /** Forges the armory's missing piece from what is carried and on the shelf. */
    private fun armour(ctx: WorkContext): Task? {
        val armory = Armories.of(ctx) ?: return null
        val missing = Armories.missing(ctx, armory, Profession.ARMORER) ?: return null
        val materials = materials(ctx) ?: return null
        val plan = bestPlan(ctx, Armories.candidates(missing.items), materials) ?: return null
        // A Make task uses up the plan, so the stored plan is dropped and the next plan() call
        // chooses afresh.
        return WorkService.make(ctx, plan.result, false) { consume(ctx, plan) }
            .also { if (it is Task.Make) ctx.worker.plan = null }
    }

    // ─── Planning ─────────────────────────────────────────────────────────────

    /**
     * Keeps the current plan while it still holds; otherwise chooses between restocking the
     * armory and serving an order for one of our ingots.
     */
    private fun plan(ctx: WorkContext): ArmorerPlan? {
        val ingots = ingots(ctx)
        // Each order is paired with the ingot it asks for, so a chosen order can be turned back
        // into a Serve plan.
        val orders = ingots.keys.flatMap { ingot ->
            WorkService.ordersFor(ctx, ingot.item).map { it to ingot.item }
        }
        val armoryShort = ingots.any { (ingot, count) -> armourCraftable(ctx, ingot, count) == true }

        val current = ctx.worker.plan as? ArmorerPlan
        // Restock holds while some ingot count could finish the missing piece; Serve holds while
        // the same customer shelf still orders the same ingot.
        if (current == ArmorerPlan.Restock) {
            if (armoryShort) return current
        } else if (current is ArmorerPlan.Serve) {
            if (orders.any { (order, ingot) -> ingot == current.ingot && order.customer.shelf == current.shelf }) {
                return current
            }
        }

        // OrderView.next chooses between the orders and restocking, with ArmorerCoin::toss passed
        // as its coin; a null result means there is no plan.
        val chosen = when (val next = OrderView.next(orders.map { it.first }, armoryShort, coin = ArmorerCoin::toss)) {
            NextJob.Restock -> ArmorerPlan.Restock
            is NextJob.Serve -> orders.first { it.first === next.order }
                .let { (order, ingot) -> ArmorerPlan.Serve(order.customer.shelf, ingot) }
            null -> null
        }
        // Null is stored as well, so a stale plan never outlives a failed check.
        ctx.worker.plan = chosen
        return chosen
    }

    /** Ingots on hand or on their way (ore on the shelf or in the furnace), one sample stack per item. */
    private fun ingots(ctx: WorkContext): Map<ItemStack, Int> {
        val furnace = Furnaces.at(ctx.level, ctx.station)
        val counts = LinkedHashMap<Item, Pair<ItemStack, Int>>()

        fun add(ingot: ItemStack, count: Int) {
            if (ingot.isEmpty || count <= 0) return
            // The first sighting of an item stores a one-item copy as the sample, so the map key
            // does not share a live slot's stack.
            val (stack, held) = counts[ingot.item] ?: (ingot.copyWithCount(1) to 0)
            counts[ingot.item] = stack to held + count
        }

        val shelf = ShelfAccess.at(ctx.level, ctx.shelf)?.items ?: emptyList()
        for (ore in shelf + listOfNotNull(furnace?.getItem(0))) {
            if (ore.`is`(VawTags.SMELTABLE_ORE)) {
                // Ore counts by its yield: 3 tagged ore blasting to 1 ingot each add 3.
                Furnaces.result(ctx.level, ore, RecipeType.BLASTING)?.let { add(it, ore.count * it.count) }
            }
        }
        furnace?.getItem(2)?.let { add(it, it.count) }
        for (stack in ctx.villager.inventory.items) {
            // Only carried items already in smelted count as ingots.
            if (stack.item in smelted) add(stack, stack.count)
        }
        return counts.values.associate { it }
    }

    private fun materials(ctx: WorkContext): List<ItemStack>? = carriedAndShelf(ctx)

    private fun consume(ctx: WorkContext, plan: Crafting.Plan) = consumeCarriedAndShelf(ctx, plan)

    /**
     * Sixty-four is a full stack, so this asks whether the shelf plus a full stack of the ingot
     * would finish the piece.
     */
    private fun armourWants(ctx: WorkContext, ingot: ItemStack) = armourCraftable(ctx, ingot, 64) == true

    /**
     * Whether the missing armory piece can be crafted from [count] of [ingot] plus the shelf.
     * Null when nothing is missing or even a full stack of the ingot wouldn't do.
     */
    private fun armourCraftable(ctx: WorkContext, ingot: ItemStack, count: Int): Boolean? {
        val armory = Armories.of(ctx) ?: return null
        val missing = Armories.missing(ctx, armory, Profession.ARMORER) ?: return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.toList() ?: emptyList()
        val candidates = Armories.candidates(missing.items)
        // The first pass uses 64 ingots to rule out pieces this ingot cannot help make at all;
        // that case gives null rather than false.
        if (candidates.none { Crafting.plan(ctx.level, it, listOf(ingot.copyWithCount(64)) + shelf) != null }) {
            return null
        }
        // A count of zero or less tests the shelf alone. For example, if a piece needs 5 ingots
        // and nothing else is short, a count of 3 gives false.
        val supply = if (count > 0) listOf(ingot.copyWithCount(count)) + shelf else shelf
        return candidates.any { Crafting.plan(ctx.level, it, supply) != null }
    }

    /** The first shelf ore worth loading; none while the furnace needs fuel the shelf can't give. */
    private fun wantedOre(ctx: WorkContext, furnace: Container): ItemStack? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // When fuel is needed and the shelf has none, no ore is chosen, so decide returns null
        // instead of walking.
        if (!shelf.items.any { Furnaces.fuel(it) } && Furnaces.needsFuel(furnace)) return null
        return shelf.items.firstOrNull { ore ->
            ore.`is`(VawTags.SMELTABLE_ORE) && Furnaces.roomForInput(furnace, ore) && wanted(ctx, ore, furnace)
        }
    }

    private fun wanted(ctx: WorkContext, ore: ItemStack, furnace: Container): Boolean {
        val ingot = Furnaces.result(ctx.level, ore, RecipeType.BLASTING) ?: return false
        // Evaluating an ore adds its ingot to smelted even when the ore is never loaded.
        smelted += ingot.item
        // Supply counts ingots carried plus those already in or coming from the furnace.
        val supply = ctx.villager.inventory.countItem(ingot.item) + pending(furnace, ore, ingot)
        return when (val plan = plan(ctx)) {
            // Restock loads ore only while supply falls short (false), not when it already
            // suffices (true) or when the ingot cannot help (null).
            ArmorerPlan.Restock -> armourCraftable(ctx, ingot, supply) == false
            is ArmorerPlan.Serve -> plan.ingot == ingot.item &&
                (WorkService.ordersFor(ctx, ingot.item).firstOrNull { it.customer.shelf == plan.shelf }?.count ?: 0) > supply
            null -> false
        }
    }

    /** Ingots already in the output slot plus what the same ore in the input slot will yield. */
    private fun pending(furnace: Container, ore: ItemStack, ingot: ItemStack): Int {
        val result = furnace.getItem(2)
        val input = furnace.getItem(0)
        // Input counts only if it matches the ore in both item and components, so a different ore
        // never inflates the supply.
        return (if (result.`is`(ingot.item)) result.count else 0) +
            (if (ItemStack.isSameItemSameComponents(input, ore)) input.count * ingot.count else 0)
    }

    private fun useFurnace(ctx: WorkContext, furnace: Container) {
        // The result is taken first, so the output slot is cleared and its item recorded before
        // new ore is chosen.
        val done = Furnaces.takeResult(furnace)
        if (!done.isEmpty) {
            smelted += done.item
            give(ctx, done)
            ctx.villager.playWorkSound()
        }
        val ore = wantedOre(ctx, furnace) ?: return
        if (Furnaces.needsFuel(furnace)) {
            // Only one fuel item is taken; with none on the shelf, loading stops and the ore stays
            // put.
            val fuel = ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { Furnaces.fuel(it) }.firstOrNull() ?: return
            if (!Furnaces.putFuel(furnace, fuel)) {
                // Fuel the furnace refuses goes back to the shelf, and no ore is loaded.
                ShelfAccess.insert(ctx.level, ctx.shelf, fuel)
                return
            }
        }
        if (Furnaces.putInput(furnace, ore)) {
            // The ore stack belongs to the shelf's own item list, so the shelf is marked changed
            // once it has gone in.
            ShelfAccess.at(ctx.level, ctx.shelf)?.setChanged()
            ctx.villager.playWorkSound()
        }
    }

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // Whatever does not fit in the inventory is dropped at the villager.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }
}
