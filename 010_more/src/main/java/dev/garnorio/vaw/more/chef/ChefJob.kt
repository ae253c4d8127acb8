/*
 * Runs a villager chef's workday: each decide call first tidies the kitchen, then looks for one
 * recipe it can start and returns the task for it, or falls back to milking. Meal plans from
 * NextDish are tried first while wanted reports missing table settings; after that come ingredient
 * recipes whose stock is still under cap. make sends each recipe to the pot, the cutting board,
 * stoves and skillets, or crafting, according to its method, and the atHand and stock counts feed
 * these choices. The cabinet and the villager's inventory serve as one store: items are drawn from
 * both, and kitchen items are moved back into the cabinet.
 */
package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.more.logic.chef.KitchenRecipe
import dev.garnorio.vaw.more.logic.chef.MealChains
import dev.garnorio.vaw.more.logic.chef.Method
import dev.garnorio.vaw.more.logic.chef.NextDish
import dev.garnorio.vaw.more.logic.chef.StoveHours
import dev.garnorio.vaw.more.logic.chef.Ware
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.Containers
import net.fabricmc.fabric.api.entity.FakePlayer
import net.minecraft.world.Container
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.HorizontalDirectionalBlock
import vectorwing.farmersdelight.common.block.SkilletBlock

/** Cooks meals in the villager's kitchen and sets them out. [NextDish] picks what to make next. */
object ChefJob : Job {

    /**
     * Reserves the chef hat and every kitchen item, on top of whatever the default job reserves.
     */
    override fun reserves(ctx: WorkContext, stack: ItemStack) =
        isKitchens(ctx, stack) || stack.`is`(ChefHat.ITEM) || super.reserves(ctx, stack)

    /**
     * Same test as reserves, without the default part, so kitchen items and the hat are kept out
     * of general storage.
     */
    override fun neverStores(ctx: WorkContext, stack: ItemStack) =
        isKitchens(ctx, stack) || stack.`is`(ChefHat.ITEM)

    /**
     * Kitchen items are both kinds of bucket, table meals, plates, glass bottles, water bottles,
     * and anything the pantry at this station accepts.
     */
    fun isKitchens(ctx: WorkContext, stack: ItemStack): Boolean =
        isBucket(stack)
            || TableMeals.isTableMeal(stack.item)
            || Plates.isPlate(stack)
            || stack.`is`(Items.GLASS_BOTTLE)
            || ChefPantry.isWaterBottle(stack)
            || ChefPantry.accepts(ctx.level, ctx.station, stack)

    /**
     * Returns null when the kitchen has no cabinet, and a walk back to the station when the
     * villager is out of reach.
     */
    override fun decide(ctx: WorkContext): Task? {
        val kitchen = Kitchen(ctx.level, ctx.station)
        val cabinet = kitchen.cabinet ?: return null
        if (!kitchen.inReach(ctx.villager)) return WorkService.walk(ctx, ctx.station, Arrival.Station)

        // These housekeeping steps run on every call before anything is chosen, so cooked food and
        // finished pots are collected before the counts below are taken.
        kitchen.relight(ctx.villager)
        Cutting.putKnifeBack(ctx)
        takeUpCooked(ctx, kitchen, cabinet)
        Pot.takeOut(ctx, kitchen, cabinet)
        setOut(ctx, kitchen, cabinet)
        Milking.emptyWaterBottles(cabinet)
        // Each of these steps that returns a task ends this decision, and they are checked in this
        // order.
        Milking.sendBack(ctx, cabinet)?.let { return it }
        Cutting.sendByProducts(ctx, false)?.let { return it }
        Milking.bottle(ctx, cabinet)?.let { return it }
        Milking.takeBucket(ctx)

        // Clears any earlier plan before a new recipe is picked.
        ctx.plan = null
        val cuts = Kitchen.cuts(ctx.level, ctx.station)
        val chains = RecipeBook.chains(ctx.level, cuts)
        val atHand = atHand(ctx, cabinet)
        // stock adds what is already grilling or in the pot to atHand, so the caps also count food
        // that is still cooking.
        val stock = stock(ctx, kitchen, atHand, RecipeBook.kitchen(ctx.level, cuts))

        // While tables still want meals, try the meal plans first, starting
        // from a random one; otherwise stock up on ingredients.
        val usable = { r: KitchenRecipe -> this.usable(ctx, kitchen, r, cuts) }
        if (wanted(ctx, kitchen, cabinet) > 0) {
            val plans = NextDish.meals(chains, atHand, usable).values.toList()
            // The random start spreads choices across plans. With no plans, start is 0 and the
            // loop does not run.
            val start = if (plans.isEmpty()) 0 else ctx.villager.random.nextInt(plans.size)
            for (rank in plans.indices)
                for (r in plans[(start + rank) % plans.size])
                    // The first recipe that starts ends the decision. A Made with no task means
                    // the work was done in place, so milking is returned instead.
                    make(ctx, kitchen, cabinet, r, atHand, stock, chains)?.let { return it.task ?: Milking.milk(ctx, cabinet) }
        }

        // The wants callback skips ingredients at their cap or with no room left in the inventory
        // or the cabinet.
        for (recipe in NextDish.ingredients(chains, atHand, stock, { id -> wants(ctx, cabinet, id, stock, chains) }, usable)) {
            make(ctx, kitchen, cabinet, recipe, atHand, stock, chains)
                ?.let { return it.task ?: Milking.milk(ctx, cabinet) }
        }

        // Tidying happens only when no recipe could be started.
        Plates.balance(ctx, cabinet)?.let { return it }
        putAway(ctx, cabinet)
        Cookware.arrange(ctx, kitchen, null, false)
        return Milking.milk(ctx, cabinet)
    }

    /**
     * Puts the knife back and, if there is a cabinet, stores carried kitchen items.
     */
    override fun endShift(ctx: WorkContext) {
        Cutting.putKnifeBack(ctx)
        val cabinet = Kitchen(ctx.level, ctx.station).cabinet
        if (cabinet != null) putAway(ctx, cabinet)
    }

    /** Off hours: put out the lit stoves, then send off any cutting by-products. */
    override fun offShift(ctx: WorkContext): Task? =
        putOutStoves(ctx) ?: Cutting.sendByProducts(ctx, true)

    /**
     * Returns a walk task when lit stoves are out of reach. Once they are put out it returns null,
     * so offShift goes straight on to the by-products in the same call.
     */
    private fun putOutStoves(ctx: WorkContext): Task? {
        val kitchen = Kitchen(ctx.level, ctx.station)
        if (kitchen.lit().isEmpty()) return null
        if (!kitchen.inReach(ctx.villager)) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        kitchen.putOut(ctx.villager)
        return null
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        Milking.arrive(ctx, arrival)
    }

    override fun tools(): List<ItemRef> = listOf(
        ItemRef("minecraft:bucket", false),
        ItemRef("minecraft:milk_bucket", false),
        ItemRef("farmersdelight:tools/knives", true),
    )

    /**
     * Only plain and milk buckets count as carried tools.
     */
    override fun carriedTools(villager: Villager): List<ItemStack> =
        villager.inventory.items.filter { isBucket(it) }

    /**
     * A non-null Made means the recipe was started. Its task is null when the work was already
     * done in place.
     */
    private class Made(val task: Task?)

    private fun make(ctx: WorkContext, kitchen: Kitchen, cabinet: Container, recipe: KitchenRecipe, atHand: Map<String, Int>, stock: Map<String, Int>, chains: MealChains): Made? {
        /**
         * A null from takes means the recipe cannot be made from what is at hand.
         */
        val takes = NextDish.takes(recipe, atHand) ?: return null
        return when (recipe.method) {
            Method.POT -> {
                Cookware.arrange(ctx, kitchen, Ware.POT, false)
                if (Pot.load(ctx, kitchen, cabinet, recipe)) Made(null) else null
            }
            Method.CUT -> {
                Cookware.arrange(ctx, kitchen, null, false)
                // A cutting recipe has exactly one input id. An id with no item gives up on the
                // recipe.
                val item = item(takes.keys.single()) ?: return null
                Cutting.cut(ctx, kitchen, cabinet, item)?.let { Made(it) }
            }
            Method.GRILL -> {
                val input = takes.keys.single()
                // Grill only enough batches to fill the room left under the cap, at least one.
                val target = cap(recipe.output, chains) - (stock[recipe.output] ?: 0)
                // Rounds up to whole batches. For example, a cap of 10, stock of 3 and 2 per batch
                // give target 7 and need (7+1)/2 = 4. A full stock of 12 gives target -2, need
                // (-2+1)/2 = 0, and maxOf lifts that to 1.
                val need = (target + recipe.count - 1) / recipe.count
                val toGrill = linkedMapOf(input to minOf(atHand[input] ?: 0, maxOf(1, need)))
                val before = toGrill.getValue(input)
                // If not everything was placed and arrange sets out more cookware, the rest gets a
                // second try.
                if (!grill(ctx, kitchen, cabinet, toGrill) && Cookware.arrange(ctx, kitchen, null, true))
                    grill(ctx, kitchen, cabinet, toGrill)
                // grill lowers the count in toGrill for each item placed, so a lower count than
                // before means at least one item started cooking.
                if ((toGrill[input] ?: 0) < before) Made(null) else null
            }
            Method.CRAFT -> {
                Cookware.arrange(ctx, kitchen, null, false)
                val output = item(recipe.output) ?: return null
                craft(ctx, cabinet, output)?.let { Made(it) }
            }
        }
    }

    // Whether the kitchen can start this recipe now: a free stove slot, skillet,
    // pot or cutting board, or cookware that can still be set out.
    private fun usable(ctx: WorkContext, kitchen: Kitchen, recipe: KitchenRecipe, cuts: Boolean): Boolean = when (recipe.method) {
        // Grilling needs an empty stove slot, an empty skillet, or cookware that can still be set
        // out.
        Method.GRILL -> kitchen.grills().any { (_, s) -> s.nextEmptySlot >= 0 }
            || kitchen.skillets().any { (_, k) -> k.storedStack.isEmpty }
            || Cookware.next(ctx, kitchen, null, true) != null
        // Cutting needs the cuts flag and a board that is empty or holds a knife.
        Method.CUT -> cuts && kitchen.boards().any { (_, b) -> b.isEmpty || Cutting.holdsKnife(b) }
        Method.POT -> Pot.free(ctx, kitchen) || Cookware.next(ctx, kitchen, Ware.POT, false) != null
        Method.CRAFT -> true
    }

    // An ingredient is wanted while its stock is under the cap and there is room to keep it.
    private fun wants(ctx: WorkContext, cabinet: Container, id: String, stock: Map<String, Int>, chains: MealChains): Boolean {
        // Milk bottles are excluded before any cap check.
        if (id == "farmersdelight:milk_bottle") return false
        val item = item(id) ?: return false
        if ((stock[id] ?: 0) >= cap(id, chains)) return false
        // There is room if any slot is empty or holds a partial stack of the same item.
        val carried = ctx.villager.inventory.items + (0 until cabinet.containerSize).map { cabinet.getItem(it) }
        return carried.any { it.isEmpty || (it.`is`(item) && it.count < it.maxStackSize) }
    }

    /** How many to keep stocked: enough for one of each meal, at most a stack (four if bottled). */
    private fun cap(id: String, chains: MealChains): Int {
        val item = item(id) ?: return 0
        val needed = chains.forOneOfEach[id] ?: 0
        val probe = ItemStack(item)
        // Examples: a bottled item needed 6 times gives 4; an item needed 100 times with a stack
        // size of 64 gives 64. An id in no chain gives 0, so wants rejects it.
        return if (ChefPantry.isBottled(probe)) minOf(4, needed) else minOf(probe.maxStackSize, needed)
    }

    /**
     * Materials are indexed with inventory slots first and cabinet slots after them, and take
     * relies on the same order.
     */
    fun craft(ctx: WorkContext, cabinet: Container, output: Item): Task? {
        val materials = ctx.villager.inventory.items.toList() +
            (0 until cabinet.containerSize).map { cabinet.getItem(it) }
        // Only table meals may use the items that never get converted.
        val table = TableMeals.isTableMeal(output)
        fun takeable(slot: Int): Int =
            if (table || !materials[slot].`is`(RecipeBook.NEVER_CONVERTS)) materials[slot].count else 0
        // The lambda tells the planner how many items each slot may give. The first pass keeps
        // milk buckets out, and the second allows them.
        val plan = Crafting.plan(ctx.level, output, materials) { it ->
            // First try without milk buckets.
            if (materials[it].`is`(Items.MILK_BUCKET)) 0 else takeable(it)
        } ?: Crafting.plan(ctx.level, output, materials, ::takeable) ?: return null
        // take is the callback that uses up the inputs and stores the remainders.
        return WorkService.make(ctx, plan.result, false) { take(ctx, cabinet, plan) }
    }

    // Puts food on free stove slots first, then into empty skillets. Skillet
    // batches are limited to what cooks within the work hours left.
    private fun grill(ctx: WorkContext, kitchen: Kitchen, cabinet: Container, toGrill: MutableMap<String, Int>): Boolean {
        // The loop runs over a copy because toGrill is changed inside it.
        for ((input, count) in toGrill.toMap()) {
            val item = item(input) ?: continue
            var left = count
            for ((pos, stove) in kitchen.grills()) {
                // Each pass places one item, until the stove has no empty slot or nothing is left
                // to place.
                while (left > 0 && stove.nextEmptySlot >= 0) {
                    val stack = from(ctx, cabinet) { it.`is`(item) } ?: break
                    // An item with no cooking recipe stops filling this stove.
                    val recipe = stove.getCookingRecipe(stack).orElse(null) ?: break
                    kitchen.light(ctx.villager, pos)
                    if (!stove.placeFood(ctx.villager, stack, recipe)) break
                    left -= 1
                }
            }
            for ((pos, skillet) in kitchen.skillets()) {
                if (left <= 0) break
                if (!skillet.storedStack.isEmpty) continue
                val stack = from(ctx, cabinet) { it.`is`(item) } ?: break
                // The stove under a skillet is the entry in kitchen.stoves at the same position,
                // and its recipe gives the cooking time.
                val host = kitchen.stoves.first { it.first == pos }.second
                val recipe = host.getCookingRecipe(stack).orElse(null)
                val per = recipe?.value()
                    ?.let { SkilletBlock.getSkilletCookingTime(it.cookingTime(), 0) } ?: 0
                // skilletBatch caps the batch by the cooking time per item and the work time left
                // in the day.
                val take = StoveHours.skilletBatch(minOf(left, stack.count), per,
                    StoveHours.workLeft(ctx.level.overworldClockTime))
                if (take <= 0) {
                    // Nothing cooks in the time left: back into the cabinet.
                    Containers.insert(cabinet, stack.split(stack.count)).takeIf { !it.isEmpty }?.let { ctx.villager.inventory.addItem(it) }
                    break
                }
                kitchen.light(ctx.villager, pos)
                val batch = stack.split(take)
                // addItemToCook returns what the skillet did not take.
                val refused = skillet.addItemToCook(batch, FakePlayer.get(ctx.level), ctx.level)
                // For example, a batch of 5 with 2 refused lowers left by 3.
                left -= batch.count - refused.count
                if (!refused.isEmpty) Containers.insert(cabinet, refused).takeIf { !it.isEmpty }?.let { ctx.villager.inventory.addItem(it) }
            }
            // The cabinet is marked changed only when something was placed.
            if (left < count) cabinet.setChanged()
            // Entries that are fully placed are removed, so an empty map means every item was
            // placed.
            if (left > 0) toGrill[input] = left else toGrill.remove(input)
        }
        // Returns true only when every requested item was placed.
        return toGrill.isEmpty()
    }

    // Table settings still wanted, less meals cooking, held or on display.
    // Without a table count, one is wanted.
    private fun wanted(ctx: WorkContext, kitchen: Kitchen, cabinet: Container): Int {
        // A null table count is treated as 1.
        val tables = ChefTables.wanted(ctx.level, ctx.station)
        val served = (0 until cabinet.containerSize).map { cabinet.getItem(it) } +
            ctx.villager.inventory.items +
            (if (VawApi.dinnerTables == null) kitchen.displays().map { kitchen.shown(it) } else emptyList())
        // A meal in the pot counts as made.
        val cooking = Pot.cooking(kitchen, RecipeBook.kitchen(ctx.level, Kitchen.cuts(ctx.level, ctx.station)))
            ?.takeIf { isMeal(it.output) }?.count ?: 0
        // Example: 3 tables, 1 meal in the pot and 1 setting held gives 3 - 1 - 1 = 1 still
        // wanted. A result of 0 or less stops meal plans.
        return (tables ?: 1) - cooking - served.sumOf { TableMeals.settings(it) }
    }

    // Counts by item id across the cabinet and the villager's inventory.
    internal fun atHand(ctx: WorkContext, cabinet: Container): Map<String, Int> {
        val held = HashMap<String, Int>()
        // Counts are added up across stacks: stacks of 10 and 5 of the same item give 15.
        for (stack in (0 until cabinet.containerSize).map { cabinet.getItem(it) } + ctx.villager.inventory.items) {
            if (!stack.isEmpty) held.merge(RecipeBook.id(stack.item), stack.count, Int::plus)
        }
        return held
    }

    // What is at hand plus what is already grilling or in the pot.
    private fun stock(ctx: WorkContext, kitchen: Kitchen, atHand: Map<String, Int>, book: Map<String, List<KitchenRecipe>>): Map<String, Int> {
        val stock = HashMap(atHand)
        for (cooking in kitchen.cooking()) {
            // A grill recipe matches when its single input list holds the id of the cooking item.
            // It adds the cooking count times that recipe's count under the output id.
            val grill = book.values.flatten().firstOrNull { it.method == Method.GRILL && it.inputs.single().items.contains(RecipeBook.id(cooking.item)) }
            if (grill != null) stock.merge(grill.output, cooking.count * grill.count, Int::plus)
        }
        Pot.cooking(kitchen, book)?.let { stock.merge(it.output, it.count, Int::plus) }
        return stock
    }

    // Without dinner tables, places one carried meal block on top of a free display.
    private fun setOut(ctx: WorkContext, kitchen: Kitchen, cabinet: Container) {
        // With dinner tables, meals are stored instead of set out.
        if (VawApi.dinnerTables != null) { putAway(ctx, cabinet); return }
        val inventory = ctx.villager.inventory
        // Only the first carried table meal is considered on each call.
        val slot = (0 until inventory.containerSize)
            .firstOrNull { TableMeals.isTableMeal(inventory.getItem(it).item) }
            ?: return
        val meal = inventory.getItem(slot)
        // A meal that is not a block item cannot be placed.
        val block = (meal.item as? BlockItem)?.block ?: return
        for (spot in kitchen.displays()) {
            val above = spot.above()
            // Only a display with air above it can be used.
            if (!ctx.level.getBlockState(above).isAir) continue
            val placed = block.defaultBlockState().let { s ->
                if (s.hasProperty(HorizontalDirectionalBlock.FACING))
                    // The meal is turned to face the villager.
                    s.setValue(HorizontalDirectionalBlock.FACING, ctx.villager.direction.opposite) else s
            }
            // Spots where the block cannot stay are skipped.
            if (!placed.canSurvive(ctx.level, above)) continue
            ctx.level.setBlockAndUpdate(above, placed)
            // One meal is placed per call.
            meal.shrink(1)
            return
        }
        // No free spot: into the cabinet.
        putAway(ctx, cabinet)
    }

    // Picks up cooked kitchen items into the cabinet, or else the inventory.
    private fun takeUpCooked(ctx: WorkContext, kitchen: Kitchen, cabinet: Container) {
        for (dropped in kitchen.cooked()) {
            if (!isKitchens(ctx, dropped.item)) continue
            // A copy is inserted, so the dropped entity keeps its stack until it is known how much
            // was taken.
            var rest = Containers.insert(cabinet, dropped.item.copy())
            if (!rest.isEmpty) rest = ctx.villager.inventory.addItem(rest)
            // If nothing fit anywhere, the entity is left as it is.
            if (rest.count == dropped.item.count) continue
            ctx.villager.take(dropped, dropped.item.count - rest.count)
            // If everything was taken, the entity is removed; otherwise it keeps only the part
            // that did not fit.
            if (rest.isEmpty) dropped.discard() else dropped.item = rest
        }
    }

    // Moves kitchen items, except buckets, from the inventory into the cabinet.
    private fun putAway(ctx: WorkContext, cabinet: Container) {
        val inventory = ctx.villager.inventory
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            // Buckets stay carried as tools, and items that are not kitchen items are left alone.
            // Each slot keeps whatever the cabinet could not take.
            if (stack.isEmpty || isBucket(stack) || !isKitchens(ctx, stack)) continue
            inventory.setItem(slot, Containers.insert(cabinet, stack))
        }
    }

    // Takes the plan's inputs and stores its remainders; false if any input ran short.
    private fun take(ctx: WorkContext, cabinet: Container, plan: Crafting.Plan): Boolean {
        val inventory = ctx.villager.inventory
        val size = inventory.containerSize
        // Indices past the inventory size point into the cabinet, the same order as the materials
        // list built in craft.
        fun at(index: Int) = if (index < size) inventory.getItem(index) else cabinet.getItem(index - size)
        // Every input is checked before any stack shrinks, so a shortfall leaves everything
        // unchanged.
        if (plan.takes.any { (index, count) -> at(index).count < count }) return false
        for ((index, count) in plan.takes) at(index).shrink(count)
        for (remainder in plan.remainders) {
            // Buckets go back to the inventory, everything else into the cabinet.
            val rest = if (isBucket(remainder)) inventory.addItem(remainder.copy())
                else Containers.insert(cabinet, remainder.copy())
            // Whatever the first store cannot hold goes to the other one.
            if (!rest.isEmpty) { if (isBucket(remainder)) Containers.insert(cabinet, rest) else inventory.addItem(rest) }
        }
        cabinet.setChanged()
        return true
    }

    /**
     * The inventory is searched before the cabinet. The stack itself is returned, so when callers
     * split or place it, the slot shrinks too.
     */
    private fun from(ctx: WorkContext, cabinet: Container, matches: (ItemStack) -> Boolean): ItemStack? =
        ctx.villager.inventory.items.firstOrNull { !it.isEmpty && matches(it) }
            ?: (0 until cabinet.containerSize).map { cabinet.getItem(it) }.firstOrNull { !it.isEmpty && matches(it) }

    private fun isBucket(stack: ItemStack): Boolean = stack.`is`(Items.BUCKET) || stack.`is`(Items.MILK_BUCKET)

    /**
     * An unknown id is never a meal.
     */
    private fun isMeal(id: String): Boolean =
        item(id)?.let { TableMeals.isTableMeal(it) } ?: false

    private fun item(id: String): Item? = RecipeBook.item(id)
}
