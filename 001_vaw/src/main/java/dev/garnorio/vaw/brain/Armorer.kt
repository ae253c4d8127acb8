package dev.garnorio.vaw.brain

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.order.NextJob
import dev.garnorio.vaw.logic.order.OrderView
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeType

/** The armorer: blasts ore from its shelf into ingots, serves ingot orders and crafts the pieces its
 *  armory is missing. Items that came out of its furnace are remembered in [smelted]. */
object Armorer : Job {

    private val smelted = HashSet<Item>()

    override fun holds(stack: ItemStack) = stack.item in smelted || stack.`is`(VawTags.ARMORER_INGOTS) || Armories.isGear(Profession.ARMORER, stack)
    override fun reserves(ctx: WorkContext, stack: ItemStack): Boolean {
        if (super.reserves(ctx, stack)) return true
        val ingot = stack.item in smelted || stack.`is`(VawTags.ARMORER_INGOTS)
        // Ingots are held back only while restocking, and only if a full stack of that kind would
        // let the missing piece be crafted.
        return ingot && plan(ctx) == ArmorerPlan.Restock && armourWants(ctx, stack)
    }
    private fun ownOre(stack: ItemStack) = stack.`is`(VawTags.SMELTABLE_ORE)

    override fun wants(villager: Villager, level: ServerLevel): ItemRef? {
        val station = BindingService.jobSite(villager, level) ?: return null
        val furnace = Furnaces.at(level, station) ?: return null
        // Fuel is asked for only when the furnace is out and there is ore of its own to blast,
        // either in the input slot or on the bound shelf.
        if (!Furnaces.outOfFuel(furnace)) return null
        val shelf = (BindingService.current(villager) as? Binding.Bound)?.shelf?.toBlockPos()
        val ownOreOnHand = ownOre(furnace.getItem(0)) ||
            shelf != null && ShelfAccess.at(level, shelf)?.items.orEmpty().any { ownOre(it) }
        return if (ownOreOnHand) Furnaces.FUEL_ICON else null
    }

    fun clear() = smelted.clear()

    override fun decide(ctx: WorkContext): Task? {
        // Results and taken ingots go to the inventory, so nothing starts without a free slot.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        carryGear(ctx)?.let { return it }
        if (plan(ctx) == ArmorerPlan.Restock) armour(ctx)?.let { return it }
        if (shelfIngotsWanted(ctx) != null) {
            if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtShelfIngots)
            takeShelfIngots(ctx); return null
        }
        val furnace = Furnaces.at(ctx.level, ctx.station) ?: return null
        // With no output to collect and no ore worth feeding, the armorer stays put instead of
        // walking to the furnace.
        if (!Furnaces.finished(furnace) && wantedOre(ctx, furnace) == null) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtFurnace)
        useFurnace(ctx, furnace); return null
    }

    /** The ingot a served order still lacks beyond what is carried, and how many of it lie on the
     *  worked shelf to take; null when nothing is to be taken. */
    private fun shelfIngotsWanted(ctx: WorkContext): Pair<Item, Int>? {
        val serve = plan(ctx) as? ArmorerPlan.Serve ?: return null
        val order = WorkService.ordersFor(ctx, serve.ingot).firstOrNull { it.customer.shelf == serve.shelf } ?: return null
        val missing = order.count - ctx.villager.inventory.countItem(serve.ingot)
        if (missing <= 0) return null
        val onShelf = ShelfAccess.at(ctx.level, ctx.shelf)?.items.orEmpty()
            .filter { it.`is`(serve.ingot) && it.`is`(VawTags.ARMORER_INGOTS) }
            .sumOf { it.count }
        // Takes only the shortfall, capped by what lies there. For example, an order of 10 with 4
        // carried and 9 shelved takes 6.
        return if (onShelf > 0) serve.ingot to minOf(missing, onShelf) else null
    }

    private fun takeShelfIngots(ctx: WorkContext) {
        val (ingot, count) = shelfIngotsWanted(ctx) ?: return
        ShelfAccess.take(ctx.level, ctx.shelf, count, false) { it.`is`(ingot) }.forEach { give(ctx, it) }
        ctx.villager.playWorkSound()
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        when (arrival) {
            is AtArmory -> Armories.of(ctx)?.let { Armories.store(ctx, it, arrival.armory, Profession.ARMORER) }
            AtFurnace -> Furnaces.at(ctx.level, ctx.station)?.let { useFurnace(ctx, it) }
            AtShelfIngots -> takeShelfIngots(ctx)
            else -> Unit
        }
    }

    private fun carryGear(ctx: WorkContext): Task? {
        val set = Armories.of(ctx) ?: return null
        val missing = Armories.carriedTo(ctx, set, Profession.ARMORER) ?: return null
        return WorkService.walk(ctx, missing.pos, AtArmory(missing))
    }

    /** Crafts the best candidate for the piece the armory is missing from carried and shelf materials. */
    private fun armour(ctx: WorkContext): Task? {
        val set = Armories.of(ctx) ?: return null
        val missing = Armories.missing(ctx, set, Profession.ARMORER) ?: return null
        val ingots = materials(ctx) ?: return null
        val craft = bestPlan(ctx, Armories.candidates(missing.items), ingots) ?: return null
        val task = WorkService.make(ctx, craft.result, false) { consume(ctx, craft) }
        // Once crafting starts, the plan is cleared so the next decision chooses afresh.
        if (task is Task.Make) ctx.worker.plan = null
        return task
    }

    /** Keeps the current plan while it still applies; otherwise picks between restocking the armory
     *  and serving an ingot order, and stores the choice on the worker. */
    private fun plan(ctx: WorkContext): ArmorerPlan? {
        val ingots = ingots(ctx)
        val ordered = ingots
            .flatMap { (ingot, _) -> WorkService.ordersFor(ctx, ingot.item).map { it to ingot.item } }
        val armourWants = ingots.any { (ingot, count) -> armourCraftable(ctx, ingot, count) == true }
        val prior = ctx.worker.plan as? ArmorerPlan
        val kept = when {
            // A plan that still applies is kept, so the worker does not switch between restocking
            // and serving on every decision.
            prior == ArmorerPlan.Restock && armourWants -> prior
            prior is ArmorerPlan.Serve && ordered.any { (order, ingot) ->
                ingot == prior.ingot && order.customer.shelf == prior.shelf
            } -> prior
            else -> null
        }
        kept?.let { return it }
        val chosen = when (val next = OrderView.next(ordered.map { it.first }, armourWants) { ArmorerCoin.toss() }) {
            NextJob.Restock -> ArmorerPlan.Restock
            is NextJob.Serve -> ordered.first { it.first === next.order }.let { (order, ingot) ->
                ArmorerPlan.Serve(order.customer.shelf, ingot)
            }
            null -> null
        }
        // Null is stored too, so a stale plan is dropped when nothing applies.
        ctx.worker.plan = chosen
        return chosen
    }

    /** The ingots within reach, by kind: ore on the worked shelf and in the furnace's input counted at
     *  its blasting yield, the furnace's output, and ingots on the worked shelf and in the inventory. */
    private fun ingots(ctx: WorkContext): Map<ItemStack, Int> {
        val furnace = Furnaces.at(ctx.level, ctx.station)
        val tot = LinkedHashMap<Item, Pair<ItemStack, Int>>()
        fun add(stack: ItemStack, n: Int) {
            if (stack.isEmpty || n <= 0) return
            // Keyed by item, so stacks of one kind merge whatever their components. The first
            // stack seen becomes the one-count key. Insertion order keeps ore yields ahead of
            // loose ingots.
            tot[stack.item] = (tot[stack.item]?.first ?: stack.copyWithCount(1)) to ((tot[stack.item]?.second ?: 0) + n)
        }
        (ShelfAccess.at(ctx.level, ctx.shelf)?.items.orEmpty() + listOfNotNull(furnace?.getItem(0))).forEach { ore ->
            if (!ore.`is`(VawTags.SMELTABLE_ORE)) return@forEach
            val product = Furnaces.result(ctx.level, ore, RecipeType.BLASTING) ?: return@forEach
            // Ore counts at its blasting yield. For example, 5 ore with a recipe giving 1 counts
            // as 5 ingots.
            add(product, ore.count * product.count)
        }
        furnace?.let { furnace.getItem(2).let { add(it, it.count) } }
        ShelfAccess.at(ctx.level, ctx.shelf)?.items.orEmpty().forEach { if (it.`is`(VawTags.ARMORER_INGOTS)) add(it, it.count) }
        ctx.villager.inventory.items.forEach { s -> if (s.item in smelted || s.`is`(VawTags.ARMORER_INGOTS)) add(s, s.count) }
        return tot.values.associate { it.first to it.second }
    }
    /** Carried items and the worked shelf's. */
    private fun materials(ctx: WorkContext) = carriedAndShelf(ctx)
    private fun consume(ctx: WorkContext, plan: Crafting.Plan) = consumeCarriedAndShelf(ctx, plan)
    /** Whether a full stack of this ingot would let the armorer craft the piece the armory is missing. */
    private fun armourWants(ctx: WorkContext, ingot: ItemStack) = armourCraftable(ctx, ingot, 64) == true

    /** Whether a missing piece can be crafted from [count] of the ingot plus the rest of the worked shelf.
     *  `null` when nothing is missing or no candidate could be made even with a full stack of the ingot. */
    private fun armourCraftable(ctx: WorkContext, ingot: ItemStack, count: Int): Boolean? {
        val set = Armories.of(ctx) ?: return null
        val missing = Armories.missing(ctx, set, Profession.ARMORER) ?: return null
        val here = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.toList().orEmpty()
        val candidates = Armories.candidates(missing.items)
        // A full stack of the ingot is the upper bound. If no candidate can be made even then, the
        // answer is null rather than false, so callers can tell "impossible" from "not enough
        // yet".
        if (candidates.all { Crafting.plan(ctx.level, it, listOf(ingot.copyWithCount(64)) + here) == null }) return null
        // Shelf copies of the ingot are dropped because [count] already includes them. Callers
        // pass totals that count shelved ingots, so keeping them would count them twice.
        val stock = here.filterNot { it.`is`(ingot.item) }
        val pile = if (count > 0) listOf(ingot.copyWithCount(count)) + stock else stock
        return candidates.any { Crafting.plan(ctx.level, it, pile) != null }
    }

    /** The first ore on the worked shelf that the furnace has room and fuel for and that is still wanted. */
    private fun wantedOre(ctx: WorkContext, furnace: Container): ItemStack? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        return shelf.items.firstOrNull { ore ->
            ownOre(ore) && Furnaces.roomForInput(furnace, ore) && wanted(ctx, ore, furnace) &&
                Furnaces.fuelledFor(ctx.level, furnace, RecipeType.BLASTING, ore)
        }
    }

    /** Whether smelting this ore is still needed: when restocking, while the carried, pending and shelved
     *  ingots can't yet make the missing piece; when serving, while they fall short of the order. */
    private fun wanted(ctx: WorkContext, ore: ItemStack, furnace: Container): Boolean {
        val ingot = Furnaces.result(ctx.level, ore, RecipeType.BLASTING) ?: return false
        // The ingot kind is recorded before any comes out, so holds and reserves already cover it
        // while it is still in the furnace.
        smelted.add(ingot.item)
        // Carried, furnace output and input yield, and shelf ingots together. For example, 2
        // carried, 3 in output, 4 ore at yield 1 and 1 on the shelf give 10.
        val stock = ctx.villager.inventory.countItem(ingot.item) + pending(furnace, ore, ingot) + onShelf(ctx, ingot.item)
        when (val chosen = plan(ctx)) {
            // Ore is wanted only when the answer is false: a piece is reachable with more ingots
            // but not with the current stock. Null means smelting cannot help, so no ore is fed.
            ArmorerPlan.Restock -> return armourCraftable(ctx, ingot, stock) == false
            is ArmorerPlan.Serve -> if (chosen.ingot == ingot.item &&
                (WorkService.ordersFor(ctx, ingot.item).firstOrNull { it.customer.shelf == chosen.shelf }?.count ?: 0) > stock) return true
            null -> Unit
        }
        return false
    }

    /** How many of the ingot lie on the worked shelf. */
    private fun onShelf(ctx: WorkContext, item: Item): Int =
        ShelfAccess.at(ctx.level, ctx.shelf)?.items.orEmpty()
            .filter { it.`is`(item) && it.`is`(VawTags.ARMORER_INGOTS) }.sumOf { it.count }

    /** The ingot already in the furnace's output, plus what matching ore in its input will yield. */
    private fun pending(furnace: Container, ore: ItemStack, ingot: ItemStack): Int {
        val result = furnace.getItem(2)
        val grip = furnace.getItem(0)
        return (if (result.`is`(ingot.item)) result.count else 0) +
            (if (ItemStack.isSameItemSameComponents(grip, ore)) grip.count * ingot.count else 0)
    }

    private fun useFurnace(ctx: WorkContext, furnace: Container) {
        // Output is collected before input is topped up.
        val ingot = Furnaces.takeResult(furnace)
        if (!ingot.isEmpty) {
            smelted.add(ingot.item)
            give(ctx, ingot)
            ctx.villager.playWorkSound()
        }
        wantedOre(ctx, furnace)?.let { ore ->
            if (Furnaces.putInput(furnace, ore)) {
                // The ore stack belongs to the shelf, so the shelf is marked changed after ore
                // moves into the furnace.
                ShelfAccess.at(ctx.level, ctx.shelf)?.setChanged()
                ctx.villager.playWorkSound()
            }
        }
    }

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // Whatever does not fit in the inventory is dropped at the villager's position.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }
}
