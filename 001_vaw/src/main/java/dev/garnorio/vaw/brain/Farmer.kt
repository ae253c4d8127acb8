/*
 * Runs a farming villager's work at its station: clearing the field around it, sowing and
 * harvesting it, composting, and crafting bread, golden carrots and glistering melon slices. Each
 * decision pass first fetches a hoe and crop tools from the shelf, then tries the crafts, and
 * otherwise scans the field and asks FarmPlan for one step (harvest, plant, till, collect or
 * compost). That step becomes a walk ending in an AtPlot arrival, and arrive equips the step's
 * tool and carries it out. The field scan is cached per dimension and station in `fields` and
 * dropped through changed after each world edit, so the next pass rescans. The keep counts read
 * that same scan to hold back the seed and produce the field and crafts will need, so pantry
 * crafts, orders and composting leave them alone.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.CropEntry
import dev.garnorio.vaw.data.CropMode
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.VawData
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.crop.BoneMeal
import dev.garnorio.vaw.logic.crop.FarmPlan
import dev.garnorio.vaw.logic.crop.FarmStep
import dev.garnorio.vaw.logic.crop.FieldRules
import dev.garnorio.vaw.logic.crop.GroundUse
import dev.garnorio.vaw.logic.crop.Grown
import dev.garnorio.vaw.logic.crop.HarvestTool
import dev.garnorio.vaw.logic.crop.HarvestTools
import dev.garnorio.vaw.logic.crop.OpenGround
import dev.garnorio.vaw.logic.crop.PlantChoice
import dev.garnorio.vaw.logic.crop.Plot
import dev.garnorio.vaw.logic.crop.PlotKind
import dev.garnorio.vaw.logic.crop.SeedSurplus
import dev.garnorio.vaw.logic.deposit.PantryRoom
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.scan.ScanCache
import dev.garnorio.vaw.logic.world.Pos
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.Farming
import dev.garnorio.vaw.world.FieldScan
import dev.garnorio.vaw.world.SettledLight
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.StationArea
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.itemOf
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.phys.AABB

/**
 * Tills, sows, harvests and composts the field around a farmer's station, and bakes or gilds
 * its produce for the pantry and for orders.
 */
object Farmer : Job {
    /**
     * Carrying this hoe, or having one on the shelf, is what lets growsField report a working
     * field; tilling steps equip it.
     */
    private val HOE = Requirements.HOE
    /**
     * Reported by tools together with the held tools the enabled crops list.
     */
    private val TOOLS = ItemRef("vaw:farmer_tools", true)
    /** Loose items are looked for up to this high above the ground. */
    private const val LOOSE_HEIGHT = 4.0
    /**
     * Gold nuggets reserved per glistering melon slice still owed, so carrot gilding cannot spend
     * them.
     */
    private const val NUGGETS_PER_SLICE = 8
    /**
     * Wheat reserved per loaf the pantry still has room for.
     */
    private const val WHEAT_PER_LOAF = 3
    private const val BREAD_LOAD = 8
    /**
     * Gold nuggets that one golden carrot takes when working out how many carrots the spare
     * nuggets cover.
     */
    private const val NUGGETS_PER_CARROT = 8

    /**
     * Field scans keyed by the station's dimension and position; field fills an entry, changed
     * drops it, and clear drops all.
     */
    private val fields = ScanCache<GlobalPos, List<Plot>>(40L)

    fun clear() = fields.clear()

    /**
     * Tool stacks (the hoe reference, the farmer tool reference and the crops' held tools) are
     * reserved.
     */
    override fun reserves(ctx: WorkContext, stack: ItemStack) = isTool(stack)

    // Only bread goes to the pantry, in loads of eight.
    override fun pantryLoad(stack: ItemStack): Int? = if (stack.`is`(Items.BREAD)) BREAD_LOAD else null

    /**
     * When off shift the only work is composting surplus seed at a composter station; any other
     * station, or no surplus, gives no task.
     */
    override fun offShift(ctx: WorkContext): Task? {
        val state = ctx.level.getBlockState(ctx.station)
        if (Farming.isComposter(state) && surplusSeed(ctx) != null) {
            // A composter still turning its contents cannot take more, so the villager waits at
            // the station until 20 past now on the same clock.
            if (Farming.composterTurning(state)) return Task.Wait(ctx.now + 20, ctx.station)
            return goTo(ctx, ctx.station, FarmStep.Compost)
        }
        return null
    }

    // What the field's next sowing and the crafts still need of this item.
    override fun keeps(ctx: WorkContext, item: Item): Int {
        // Unlike keepsFromOrders, this keeps the whole open ground share, so the field's full
        // spreading need is held back from composting.
        val keep = keep(ctx, item)
        return keep.replant + keep.openGround + forMaking(ctx, item)
    }

    /** Items kept to craft bread and golden carrots for the pantry. */
    private fun forMaking(ctx: WorkContext, item: Item): Int {
        val inv = ctx.villager.inventory
        if (item == Items.WHEAT) {
            // Example: room for 8 bread while carrying 2 leaves 6 loaves, so 18 wheat are kept;
            // carrying more bread than there is room for clamps to 0.
            val wantedBread = maxOf(0, WorkService.pantryRoom(ctx, ItemStack(Items.BREAD)) - inv.countItem(Items.BREAD))
            return WHEAT_PER_LOAF * wantedBread
        }
        if (item == Items.CARROT) {
            // One carrot per golden carrot, capped both by pantry room and by spare shelf nuggets.
            // Example: 30 nuggets with 2 slices owed leaves 14, enough for 1 carrot, so with room
            // for 5 only 1 carrot is kept.
            val wantedSlices = minOf(
                maxOf(0, WorkService.pantryRoom(ctx, ItemStack(Items.GOLDEN_CARROT)) - inv.countItem(Items.GOLDEN_CARROT)),
                maxOf(0, shelfNuggets(ctx) - NUGGETS_PER_SLICE * slicesOwed(ctx)) / NUGGETS_PER_CARROT,
            )
            return wantedSlices
        }
        return 0
    }

    // The replant reserve is always kept; of what is carried beyond it, open ground keeps at
    // most the larger half.
    override fun keepsFromOrders(ctx: WorkContext, item: Item): Int {
        // Example: carrying 10 with replant 4 and openGround 5 leaves 6 beyond the reserve; the
        // larger half is 3, so 7 are kept. With 7 beyond, the larger half is 4.
        val keep = keep(ctx, item)
        val replant = keep.replant
        val openGround = keep.openGround
        val carried = maxOf(0, ctx.villager.inventory.countItem(item) - replant)
        val fieldCommitment = minOf(openGround, carried - carried / 2)
        return replant + fieldCommitment
    }

    /**
     * Builds on the same reachable field, sowings and seed crafts that decide uses, so the reserve
     * matches what the next steps will ask for.
     */
    private fun keep(ctx: WorkContext, item: Item): Keep {
        val stack = ItemStack(item)
        val plots = reachable(ctx, field(ctx))
        val making = SeedMaking(ctx)
        val sowings = sowings(ctx, plots, making)
        val needs = seedNeeds(ctx, plots, making, sowings)
        val fromSeeds = produceKept(ctx, item, needs, making)
        // Bare plots sown straight from carried stock of this item, not crafted; break-and-replant
        // crops are left out of this count.
        val directSowings = sowings.values.count {
            it.seed == item && it.make == null && it.crop.mode != CropMode.BREAK_AND_REPLANT
        }
        val openGround = spreading(ctx, plots, making, item) + fromSeeds.openGround
        // Melon slices are held for owed gilding plus whatever seed crafts take them.
        if (item == Items.MELON_SLICE) return Keep(melonsToGild(ctx) + fromSeeds.replant, openGround)
        // An item that is itself a seed crop keeps one per plot awaiting seed, counted over all
        // such plots whichever seed they would get.
        if (Farming.cropForSeed(stack) != null) return Keep(FieldRules.awaitingSeed(plots).size + fromSeeds.replant, openGround)
        return Keep(fromSeeds.replant + directSowings, openGround)
    }

    /** Seeds that must still be crafted, split into bare farmland and open ground needs. */
    private fun seedNeeds(
        ctx: WorkContext,
        plots: List<Plot>,
        making: SeedMaking,
        sowings: Map<Pos, Sowing>,
    ): List<SeedNeed> {
        // Only seeds with a craftable recipe are considered: those some bare plot would get by
        // crafting, plus every makeable seed for open ground.
        val carried = ctx.villager.inventory
        return (sowings.values.filter { it.make != null }.map { it.seed } + making.makeable).distinct().mapNotNull { seed ->
            making.plan(seed) ?: return@mapNotNull null
            val have = carried.countItem(seed)
            val bare = sowings.values.count { it.seed == seed }
            val open = spreading(ctx, plots, making, seed)
            // Carried seeds cover the bare plots first and only the spare covers open ground.
            // Example: bare 3, carried 1, open 4 gives a need of 2 and 4; carried 5 gives 0 and 2.
            val bareNeed = maxOf(0, bare - have)
            val spare = maxOf(0, have - bare)
            val openNeed = maxOf(0, open - spare)
            if (bareNeed + openNeed == 0) return@mapNotNull null
            SeedNeed(seed, bareNeed, openNeed)
        }
    }

    /**
     * Crop produce kept to cover its seed crafts. The ingredient slots are drained in turn,
     * the bare farmland's share first.
     */
    private fun produceKept(ctx: WorkContext, item: Item, needs: List<SeedNeed>, making: SeedMaking): Keep {
        // Ingredient slots are read in the order ingredients returns, smallest stack first, and
        // only slots holding this item count toward its keep.
        val carried = ctx.villager.inventory
        var replant = 0
        var openGround = 0
        for (need in needs) {
            val plan = making.plan(need.seed) ?: continue
            // per is the seeds one craft yields; a plan without a result is skipped.
            val per = plan.result?.count?.coerceAtLeast(1) ?: continue
            var bareLeft = ceilDiv(need.bare, per)
            // Crafts added by the open ground alone. Example: per 4, bare 3, open 6 gives 1 craft
            // for bare and ceil(9/4) - 1 = 2 for open ground.
            var openLeft = ceilDiv(need.bare + need.openGround, per) - bareLeft
            for (slot in making.ingredients(need.seed)) {
                val stack = carried.getItem(slot)
                val bare = minOf(stack.count, bareLeft).also { bareLeft -= it }
                // Open ground takes what remains in the same slot after its bare share.
                val open = minOf(stack.count - bare, openLeft).also { openLeft -= it }
                if (stack.`is`(item)) {
                    replant += bare
                    openGround += open
                }
            }
        }
        return Keep(replant, openGround)
    }

    /**
     * Integer division rounding up, e.g. ceilDiv(9, 4) = 3 and ceilDiv(0, 4) = 0.
     */
    private fun ceilDiv(need: Int, per: Int) = (need + per - 1) / per

    /**
     * Seeds still to craft, split into the bare farmland share and the open ground share.
     */
    private class SeedNeed(val seed: Item, val bare: Int, val openGround: Int)

    /** Open ground this item could spread onto: tillable soil for farmland seeds, plots for cuttings. */
    private fun spreading(ctx: WorkContext, plots: List<Plot>, making: SeedMaking, item: Item): Int {
        val stack = ItemStack(item)
        /**
         * Without a hoe carried or on the shelf nothing spreads, so nothing is kept for open
         * ground.
         */
        if (!growsField(ctx)) return 0
        /**
         * A farmland seed could go onto every tillable plot, so all of them count.
         */
        val bare = if (sowsFarmland(stack, plots, grown(ctx))) FieldRules.tillable(plots).size else 0
        /**
         * A cutting counts each plot where its crop could stand, with passingThrough set.
         */
        val cuttings = Farming.cropForCutting(stack)?.let { sowable(ctx, listOf(it), plots, true).size } ?: 0
        return bare + cuttings
    }

    /**
     * True when a bare plot already has a sowing, a carried stack sows farmland, or a makeable
     * seed grows on planted farmland in the field.
     */
    private fun hasSeed(
        ctx: WorkContext,
        plots: List<Plot>,
        making: SeedMaking,
        sowings: Map<Pos, Sowing>,
        grows: (Pos) -> Grown<Item>?,
    ): Boolean = sowings.isNotEmpty() || (ctx.villager.inventory.items.any { sowsFarmland(it, plots, grows) } || makesSeedForTilled(ctx, plots, making))

    /** Whether this stack sows farmland: it is a seed crop, or planted farmland in the field grows it. */
    private fun sowsFarmland(stack: ItemStack, plots: List<Plot>, grows: (Pos) -> Grown<Item>?): Boolean {
        // Empty stacks never sow; registered seed crops always do; other items only when a planted
        // farmland plot already grows that same item.
        if (stack.isEmpty) return false
        if (Farming.cropForSeed(stack) != null) return true
        return plots.any { plot ->
            plot.kind == PlotKind.PLANTED && grows(plot.pos)?.let { seed -> seed.onFarmland && seed.seed == stack.item } == true
        }
    }

    /** Decides for each open plot whether it is tilled or gets a cutting. */
    private fun groundUses(
        ctx: WorkContext,
        plots: List<Plot>,
        tills: Boolean,
        grows: (Pos) -> Grown<Item>?,
    ): Map<Pos, GroundUse<Item>> {
        // Tillable plots are offered only when tilling is allowed, otherwise every open plot can
        // only receive cuttings.
        val tillable = if (tills) FieldRules.tillable(plots).map { it.pos } else emptyList()
        val plantable = cuttings(ctx)
        // Each open plot maps to the distinct seed items of the cuttings that could stand there.
        val cuttingSeeds = sowable(ctx, plantable, plots, true).mapValues { (_, crops) ->
            crops.mapNotNull { crop -> crop.seed?.let { itemOf(it) } }.distinct()
        }
        val crops = FieldCrops(plots, grows)
        val inv = ctx.villager.inventory
        // All farmland seeds are pooled: the carried count sums every stack that sows farmland and
        // the in-field count uses every farmland crop, while a cutting is counted by its own seed.
        val havingFarmland = inv.items.filter { sowsFarmland(it, plots, grows) }.sumOf { it.count }
        return OpenGround.uses(
            tillable = tillable,
            cuttings = cuttingSeeds,
            grows = grows,
            inField = { use -> if (use is GroundUse.Plant) crops.plots(use.seed) else crops.onFarmland },
            carried = { use -> if (use is GroundUse.Plant) inv.countItem(use.seed) else havingFarmland },
        )
    }

    /** What grows on each plot, read from the world once per returned lookup; unloaded ground grows nothing. */
    private fun grown(ctx: WorkContext): (Pos) -> Grown<Item>? {
        // The cache also stores null results, which is why containsKey is checked rather than the
        // stored value; each call of grown gets a fresh cache.
        val cache = HashMap<Pos, Grown<Item>?>()
        return { pos ->
            if (cache.containsKey(pos)) {
                cache[pos]
            } else {
                val ground = pos.toBlockPos()
                val read = if (!ctx.level.isLoaded(ground)) {
                    null
                } else {
                    FieldScan.seedOn(ctx.level, ground)?.let { Grown(itemOf(it), ctx.level.getBlockState(ground).block is FarmlandBlock) }
                }
                cache[pos] = read
                read
            }
        }
    }

    /** What each bare farmland plot awaiting seed would be sown with. */
    private fun sowings(ctx: WorkContext, plots: List<Plot>, making: SeedMaking = SeedMaking(ctx)): Map<Pos, Sowing> {
        // Only plots awaiting seed that found a sowing appear, keyed by plot position; the others
        // are absent, which decide reads as nothing to sow.
        val crops = FieldCrops(plots, grown(ctx))
        return FieldRules.awaitingSeed(plots).mapNotNull { plot -> sowingFor(ctx, plot.pos.toBlockPos(), making, crops)?.let { plot.pos to it } }.toMap()
    }

    /**
     * The seed and crop for this bare plot, from what is carried or can be made by recipe.
     * Neighbouring crops are offered even when they must be made first.
     */
    private fun sowingFor(
        ctx: WorkContext,
        ground: BlockPos,
        making: SeedMaking = SeedMaking(ctx),
        crops: FieldCrops = FieldCrops(field(ctx), grown(ctx)),
    ): Sowing? {
        // Distinct carried items, in inventory order, so earlier slots are offered first.
        val carried = ctx.villager.inventory.items.filter { !it.isEmpty }.map { it.item }.distinct()
        val neighbours = FieldScan.seedsAround(ctx.level, ground).map { itemOf(it) }
        // Carried seeds first, then seeds a recipe can make.
        val options = LinkedHashMap<Item, Sowing>()
        // A carried item becomes an option only when one of its crops can be sown on this ground;
        // such options need no craft.
        carried.forEach { seed ->
            sowingCropFor(ctx, ground, seed)?.let { crop -> options[seed] = Sowing(crop, seed, null) }
        }
        // Offers a seed made by recipe if this plot can grow it.
        fun offerMade(seed: Item): Boolean {
            // An item already offered is reported as available without crafting it; otherwise it
            // is offered only if the plot accepts its crop and a recipe can make it.
            if (seed !in options) {
                val crop = sowingCropFor(ctx, ground, seed) ?: return false
                val plan = making.plan(seed) ?: return false
                options[seed] = Sowing(crop, seed, plan)
            }
            return true
        }
        // Seeds growing around the plot are offered even when they must be crafted.
        neighbours.distinct().forEach { offerMade(it) }
        // The fallback is the carried break-and-replant seeds; only when there are none are
        // makeable seeds offered, and offerMade adds them to the options as it filters.
        val fallback = carried.filter { options[it]?.crop?.mode == CropMode.BREAK_AND_REPLANT }
            .ifEmpty { making.makeable.filter(::offerMade) }
        val inventory = ctx.villager.inventory
        // Seeds a recipe would make count as carried through their ingredients.
        fun carriedOf(seed: Item): Int =
            inventory.countItem(seed) + (options[seed]?.make?.takes?.keys?.sumOf { inventory.getItem(it).count } ?: 0)
        // The chosen item is mapped back to its option, so a seed with no option yields no sowing.
        return PlantChoice.choose(neighbours, options.keys.toList(), fallback, crops::plots, ::carriedOf)?.let { options[it] }
    }

    /**
     * First registered crop for the seed that this villager can sow on the ground.
     */
    private fun sowingCropFor(ctx: WorkContext, ground: BlockPos, seed: Item): CropEntry? =
        Farming.cropsForSeed(seed.id).firstOrNull { Farming.sowsOn(ctx.level, it, ground, ctx.villager) }

    /** Whether planted farmland in the field grows a seed that can be made by recipe. */
    private fun makesSeedForTilled(ctx: WorkContext, plots: List<Plot>, making: SeedMaking): Boolean {
        // Reads the world directly rather than through grown, checking that the ground is farmland
        // and its seed is one the recipes can make.
        if (making.makeable.isEmpty()) return false
        return plots.any { plot ->
            plot.kind == PlotKind.PLANTED &&
                ctx.level.getBlockState(plot.pos.toBlockPos()).block is FarmlandBlock &&
                (FieldScan.seedOn(ctx.level, plot.pos.toBlockPos())?.let(::itemOf)?.let { it in making.makeable } == true)
        }
    }

    /** Crafts the seeds still needed for this seed's bare and open ground. */
    private fun makeSeeds(
        ctx: WorkContext,
        seed: Item,
        plots: List<Plot>,
        making: SeedMaking,
        sowings: Map<Pos, Sowing>,
    ): Task? {
        // Nothing is crafted for a seed with no recipe or no remaining need.
        val plan = making.plan(seed) ?: return null
        val batch = seedNeeds(ctx, plots, making, sowings).find { it.seed == seed } ?: return null
        val per = plan.result.count.coerceAtLeast(1)
        // One ingredient per craft, taken from the ingredient slots in turn.
        var toMake = ceilDiv(batch.bare + batch.openGround, per)
        val carried = ctx.villager.inventory
        val uses = ArrayList<Triple<Int, Item, Int>>()
        for (slot in making.ingredients(seed)) {
            if (toMake <= 0) break
            val stack = carried.getItem(slot)
            val use = minOf(toMake, stack.count)
            uses.add(Triple(slot, stack.item, use))
            toMake -= use
        }
        val total = uses.sumOf { it.third }
        if (total <= 0) return null
        return WorkService.make(ctx, plan.result.copyWithCount(total * per), false) {
            // At craft time each slot must still hold the same item and at least the planned
            // count, otherwise the craft fails and nothing is removed.
            if (uses.any { (slot, item, count) -> !carried.getItem(slot).`is`(item) || carried.getItem(slot).count < count }) {
                false
            } else {
                for ((slot, _, count) in uses) carried.removeItem(slot, count)
                carried.setChanged()
                true
            }
        }
    }

    /** Bare and tillable plots the worker is currently skipping are treated as other ground. */
    private fun reachable(ctx: WorkContext, plots: List<Plot>) = plots.map { plot ->
        val strandable = plot.kind == PlotKind.BARE_FARMLAND || plot.kind == PlotKind.TILLABLE
        // Skipped bare or tillable plots become OTHER so neither the plan nor the keep counts rely
        // on them; planted plots stay as they are.
        if (strandable && ctx.worker.skipped(plot.pos.toBlockPos(), ctx.now)) plot.copy(kind = PlotKind.OTHER) else plot
    }

    /**
     * Only inventory stacks count here; the held and stowed tools are not included.
     */
    override fun carriedTools(villager: Villager) = villager.inventory.items.filter(::isTool)

    /**
     * The farmer tool reference plus every held tool named by an enabled crop.
     */
    override fun tools(): List<ItemRef> = listOf(TOOLS) + listedTools()

    override fun decide(ctx: WorkContext): Task? {
        // Fetching a hoe comes before everything else; when takeHoe gives no task (none on the
        // shelf, no room to swap, or the hoe was just taken) the pass goes on.
        if (!carries(ctx.villager, HOE)) takeHoe(ctx)?.let { return it }
        // Without a free slot only composting is left to do.
        if (!WorkService.hasFreeSlot(ctx.villager)) {
            // With no plots and full pockets FarmPlan can at most answer Compost; any other answer
            // gives no task.
            return FarmPlan.next(emptyList(), emptySet(), ctx.villager.blockPosition().toPos(), false, false, canCompost(ctx), pocketsFull = true)
                .takeIf { it == FarmStep.Compost }?.let { goTo(ctx, ctx.station, it) }
        }
        // Tool fetching, then gilding, baking and golden carrots, each ending the pass with its
        // task when it has one.
        takeListedTool(ctx)?.let { return it }
        gild(ctx)?.let { return it }
        bake(ctx)?.let { return it }
        goldenCarrots(ctx)?.let { return it }
        val plots = reachable(ctx, field(ctx))
        val making = SeedMaking(ctx)
        val sowings = sowings(ctx, plots, making)
        val grows = grown(ctx)
        val canPlant = hasSeed(ctx, plots, making, sowings, grows)
        // Tilling is offered only with both a hoe and some seed to sow afterwards.
        val canTill = carries(ctx.villager, HOE)
        val uses = groundUses(ctx, plots, canTill && canPlant, grows)
        // Bare farmland with nothing to sow and tillable ground not meant for tilling are left alone.
        val unpromised = plots.map {
            when {
                it.kind == PlotKind.BARE_FARMLAND && it.pos !in sowings -> it.copy(kind = PlotKind.OTHER)
                it.kind == PlotKind.TILLABLE && uses[it.pos] != GroundUse.Till -> it.copy(kind = PlotKind.OTHER)
                else -> it
            }
        }
        // sowableGround keeps plots the ground uses mark for planting that a carried cutting can
        // stand on without passingThrough, a stricter check than groundUses makes.
        val step = FarmPlan.next(
            plots = unpromised,
            ripe = ripe(ctx, plots),
            from = ctx.villager.blockPosition().toPos(),
            hasSeed = canPlant,
            hasHoe = canTill,
            canCompost = canCompost(ctx),
            sowableGround = uses.filterValues { it is GroundUse.Plant }.keys intersect sowable(ctx, cuttings(ctx), plots).keys,
            loose = loose(ctx).mapTo(HashSet()) { it.blockPosition().toPos() },
        )
        // The result is ignored here; arrive equips again and refuses the step if that fails.
        equipFor(ctx, step)
        return when (step) {
            is FarmStep.Harvest -> goTo(ctx, step.pos.toBlockPos(), step, step.stand.toBlockPos())
            is FarmStep.Plant -> {
                // A plot whose sowing must be crafted first gets the craft task; if no craft can
                // be made the villager still walks there.
                sowings[step.pos]?.takeIf { it.make != null }?.let { sowing ->
                    makeSeeds(ctx, sowing.seed, plots, making, sowings)?.let { return@decide it }
                }
                // The plot's approach position is used as the standing spot when it has one.
                val stand = plots.find { it.pos == step.pos }?.approach ?: step.pos
                goTo(ctx, step.pos.toBlockPos(), step, stand.toBlockPos())
            }
            is FarmStep.Till -> goTo(ctx, step.pos.toBlockPos(), step)
            is FarmStep.Collect -> goTo(ctx, step.pos.toBlockPos(), step)
            FarmStep.Compost -> goTo(ctx, ctx.station, step)
            FarmStep.Idle -> null
        }
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Only plot arrivals do field work; station arrivals need nothing here.
        val plot = arrival as? AtPlot ?: return
        // A step whose tool cannot be held is not carried out.
        if (!equipFor(ctx, plot.step)) return
        when (plot.step) {
            is FarmStep.Harvest -> harvest(ctx, plot.ground)
            is FarmStep.Plant -> if (plant(ctx, plot.ground)) changed(ctx)
            is FarmStep.Till -> till(ctx, plot.ground)
            is FarmStep.Collect -> collect(ctx)
            FarmStep.Compost -> compost(ctx)
            FarmStep.Idle -> Unit
        }
    }

    /** Glistering melon slices for open orders, from carried and shelved materials. */
    private fun gild(ctx: WorkContext): Task? {
        // Only the first open order is served, minus slices already carried.
        val need = gildOrders(ctx) - ctx.villager.inventory.countItem(Items.GLISTERING_MELON_SLICE)
        if (need <= 0) return null
        val shopping = carriedAndShelf(ctx) ?: return null
        val plan = Crafting.plan(ctx.level, Items.GLISTERING_MELON_SLICE, shopping) ?: return null
        return WorkService.make(ctx, plan.result, false) { consumeCarriedAndShelf(ctx, plan) }
    }

    private fun bake(ctx: WorkContext): Task? {
        val carried = ctx.villager.inventory
        // No baking while carried bread already fills the pantry's room.
        if (WorkService.pantryRoom(ctx, ItemStack(Items.BREAD)) <= carried.countItem(Items.BREAD)) return null
        val wheat = forPantry(ctx, Items.WHEAT)
        if (wheat <= 0) return null
        val shopping = listOf(ItemStack(Items.WHEAT, wheat))
        val plan = Crafting.plan(ctx.level, Items.BREAD, shopping) ?: return null
        // Plan takes are indexed into the shopping list and turned into item counts here.
        val used = plan.takes.entries.associate { (slot, count) -> shopping[slot].item to count }
        return WorkService.make(ctx, plan.result, false) {
            if (used.all { (item, count) -> carried.countItem(item) >= count }) {
                // Every take must return its full count for the craft to count as done.
                used.all { (item, count) -> WorkService.takeCarried(carried, item, count).count == count }
            } else false
        }
    }

    private fun goldenCarrots(ctx: WorkContext): Task? {
        val carried = ctx.villager.inventory
        // No gilding while carried golden carrots already fill the pantry's room.
        if (WorkService.pantryRoom(ctx, ItemStack(Items.GOLDEN_CARROT)) <= carried.countItem(Items.GOLDEN_CARROT)) return null
        // Nuggets owed to glistering melon slices are not spent on carrots.
        val carrots = forPantry(ctx, Items.CARROT)
        // Example: 20 shelf nuggets with 1 slice owed leaves 12 for carrots.
        val nuggets = shelfNuggets(ctx) - NUGGETS_PER_SLICE * slicesOwed(ctx)
        if (carrots <= 0 || nuggets <= 0) return null
        val shopping = listOf(ItemStack(Items.CARROT, carrots), ItemStack(Items.GOLD_NUGGET, nuggets))
        val plan = Crafting.plan(ctx.level, Items.GOLDEN_CARROT, shopping) ?: return null
        val takes = plan.takes.entries.associate { (slot, count) -> shopping[slot].item to count }
        val carrotNeed = takes[Items.CARROT] ?: 0
        val nuggetNeed = takes[Items.GOLD_NUGGET] ?: 0
        return WorkService.make(ctx, plan.result, false) {
            // Counts are checked again at craft time, then carrots come from the inventory and
            // nuggets from the shelf; a short take of either fails the craft.
            carried.countItem(Items.CARROT) >= carrotNeed && shelfNuggets(ctx) >= nuggetNeed &&
                WorkService.takeCarried(carried, Items.CARROT, carrotNeed).count == carrotNeed &&
                ShelfAccess.take(ctx.level, ctx.shelf, nuggetNeed, false) { it.`is`(Items.GOLD_NUGGET) }.sumOf { it.count } == nuggetNeed
        }
    }

    // How much of the carried item may go into pantry crafts, after field needs and orders.
    private fun forPantry(ctx: WorkContext, item: Item) =
        PantryRoom.forMaking(
            carried = ctx.villager.inventory.countItem(item),
            kept = keepsFromOrders(ctx, item),
            ordered = WorkService.ordersFor(ctx, item).sumOf { it.count },
        )

    /**
     * Gold nuggets on the station shelf, 0 when there is no shelf.
     */
    private fun shelfNuggets(ctx: WorkContext) = ShelfAccess.at(ctx.level, ctx.shelf)?.items?.sumOf { if (it.`is`(Items.GOLD_NUGGET)) it.count else 0 } ?: 0

    /** Glistering melon slices the open order still lacks beyond those carried. */
    private fun slicesOwed(ctx: WorkContext) = maxOf(0, gildOrders(ctx) - ctx.villager.inventory.countItem(Items.GLISTERING_MELON_SLICE))

    /** The count of the first open glistering melon slice order. */
    private fun gildOrders(ctx: WorkContext) = WorkService.ordersFor(ctx, Items.GLISTERING_MELON_SLICE).firstOrNull()?.count ?: 0

    /** Melon slices kept for owed glistering slices, as far as the shelf's nuggets reach. */
    private fun melonsToGild(ctx: WorkContext): Int {
        val wanted = slicesOwed(ctx)
        if (wanted <= 0) return 0
        // Example: 3 slices owed with 17 nuggets on the shelf covers only 2, so 2 melon slices are
        // kept.
        return minOf(wanted, shelfNuggets(ctx) / NUGGETS_PER_SLICE)
    }

    // A ready composter can be emptied; an idle one can take surplus seed.
    private fun canCompost(ctx: WorkContext): Boolean {
        val state = ctx.level.getBlockState(ctx.station)
        return Farming.composterReady(state) || (!Farming.composterTurning(state) && surplusSeed(ctx) != null)
    }

    /** Carried compostable seed that is not cargo and exceeds what is kept. */
    private fun surplusSeed(ctx: WorkContext): Item? {
        // Candidates are compostable-tagged items not held as cargo, checked in inventory order;
        // the first with a positive SeedSurplus.toCompost count is returned.
        val carried = ctx.villager.inventory.items
        return carried.asSequence()
            .filter { !it.isEmpty && it.`is`(VawTags.COMPOSTABLE_SURPLUS) && Cargo.count(ctx.villager, it.item) == 0 }
            .map { it.item }
            .distinct()
            .firstOrNull { SeedSurplus.toCompost(ctx.villager.inventory.countItem(it), keeps(ctx, it), WorkService.ordersFor(ctx, it).isNotEmpty()) > 0 }
    }

    private fun till(ctx: WorkContext, ground: BlockPos) {
        val uuid = ctx.villager.uuid
        // Until SettledLight.caughtUp reports true nothing is tilled and the cache is kept.
        if (!SettledLight.caughtUp(ctx.level, uuid, ground)) return
        // The plot is scanned again so a stale plan cannot till ground that is no longer tillable;
        // the cache is dropped either way.
        val plot = FieldScan.plot(ctx.level, ground, ctx.villager)
        if (FieldRules.tillable(listOf(plot)).isNotEmpty()) Farming.till(ctx.level, ctx.villager, ground)
        changed(ctx)
    }

    private fun plant(ctx: WorkContext, ground: BlockPos): Boolean {
        // Farmland gets a fresh sowing choice from the current field and world.
        if (ctx.level.getBlockState(ground).block is FarmlandBlock) {
            val sowing = sowingFor(ctx, ground)
            // Seeds that must be crafted first are not sown here.
            return if (sowing == null || sowing.make != null) {
                false
            } else {
                Farming.sow(ctx.level, ctx.villager, ground, sowing.crop, sowing.seed)
            }
        }
        // Open ground: a carried cutting this plot allows.
        val seeds = sowable(ctx, cuttings(ctx), field(ctx))[ground.toPos()].orEmpty()
        val carried = ctx.villager.inventory.items.filter { !it.isEmpty }.map { it.item }.distinct().filter { seed -> seeds.any { it.seed == seed.id } }
        val plots = field(ctx)
        val crops = FieldCrops(plots, grown(ctx))
        val neighbours = FieldScan.seedsAround(ctx.level, ground).map { itemOf(it) }
        // Carried cuttings serve both as options and as fallback, counted by what is carried.
        val item = PlantChoice.choose(neighbours, carried, carried, crops::plots, ctx.villager.inventory::countItem)
            ?: return false
        // The first allowed crop registered for the chosen seed is sown.
        return Farming.sow(ctx.level, ctx.villager, ground, seeds.first { it.seed == item.id }, item)
    }

    private fun sowable(ctx: WorkContext, cuttings: List<CropEntry>, plots: List<Plot>, passingThrough: Boolean = false): Map<Pos, List<CropEntry>> {
        // Without cuttings or without a hoe carried or shelved nothing is sowable.
        if (cuttings.isEmpty() || !growsField(ctx)) return emptyMap()
        // Open plots must be neither planted nor bare farmland, have an approach, and not be
        // skipped.
        val open = plots.filter { it.kind != PlotKind.PLANTED && it.kind != PlotKind.BARE_FARMLAND && it.approach != null && !ctx.worker.skipped(it.pos.toBlockPos(), ctx.now) }
        val allowNearWater = CoreConfig.get(CoreConfig.PLANT_CUTTINGS_NEAR_WATER)
        val water = HashMap<Pos, Boolean>()
        val byPlot = HashMap<Pos, MutableList<CropEntry>>()
        // Whether a plot lies near water, read once per plot.
        fun nearWater(plot: Plot): Boolean = water.getOrPut(plot.pos) {
            // Tillable plots use their scanned hydration; other plots ask the world.
            if (plot.kind == PlotKind.TILLABLE) plot.hydrated else FieldScan.nearWater(ctx.level, plot.pos.toBlockPos())
        }
        for (crop in cuttings.distinct()) {
            val stands = open.filter { Farming.stands(ctx.level, crop, it.pos.toBlockPos(), passingThrough) }
            val (wet, dry) = stands.partition { nearWater(it) }
            // FieldRules picks the allowed lanes from the dry and wet plots, with the config
            // deciding whether wet plots may be used.
            val lanes = FieldRules.sowable(dry.mapTo(HashSet()) { it.pos }, wet.mapTo(HashSet()) { it.pos }, allowNearWater)
            for (lane in lanes) {
                byPlot.getOrPut(lane) { ArrayList() }.add(crop)
            }
        }
        // Each plot maps to every cutting crop allowed on it; plots allowing none are absent.
        return byPlot
    }

    /**
     * One entry per carried cutting stack, so repeats are possible; sowable removes them.
     */
    private fun cuttings(ctx: WorkContext): List<CropEntry> = ctx.villager.inventory.items.mapNotNull(Farming::cropForCutting)

    /**
     * Planted plots count as ripe only when a ready plant there can also be harvested with what
     * the villager carries.
     */
    private fun ripe(ctx: WorkContext, plots: List<Plot>) = plots
        .filter { it.kind == PlotKind.PLANTED }
        .filter { readyPlant(ctx, it.pos.toBlockPos()) != null }
        .map { it.pos }
        .toSet()

    /**
     * Returns the plant's own position, which can differ from the ground, with its crop.
     */
    private fun readyPlant(ctx: WorkContext, ground: BlockPos): Pair<BlockPos, CropEntry>? = FieldScan
        .plantsAt(ctx.level, ground)
        .find { (pos, crop) -> FieldScan.readyToHarvest(ctx.level, pos, crop) && harvestTool(ctx.villager, crop) != null }

    /**
     * breaks is true when only one of the crop's break tools was found.
     */
    private data class HarvestWith(val tool: HarvestTool, val breaks: Boolean)

    private fun loose(ctx: WorkContext): List<ItemEntity> {
        val radius = StationArea.of(ctx.level, ctx.station, Profession.FARMER)
        /**
         * A one-block box below the station, widened by the station radius on both horizontal
         * axes, raised by LOOSE_HEIGHT and lowered by one block.
         */
        val area = AABB(ctx.station.below()).inflate(radius.toDouble(), 0.0, radius.toDouble()).expandTowards(0.0, LOOSE_HEIGHT, 0.0).expandTowards(0.0, -1.0, 0.0)
        return ctx.level.getEntitiesOfClass(ItemEntity::class.java, area) {
            it.isAlive && !it.hasPickUpDelay() && it.item.`is`(VawTags.CROP_ITEMS)
        }
    }

    /** Picks up the loose crop items within reach of the villager. */
    private fun collect(ctx: WorkContext) {
        // Only drops within four blocks of the villager are picked up, even though loose looks
        // over the whole area.
        val reach = AABB(ctx.villager.blockPosition()).inflate(4.0)
        val drops = loose(ctx).filter { reach.intersects(it.boundingBox) }
        for (entity in drops) {
            val stack = entity.item
            // A copy is offered so the entity keeps its stack until the taken count is known.
            val rest = ctx.villager.inventory.addItem(stack.copy())
            val taken = stack.count - rest.count
            if (taken != 0) {
                ctx.villager.take(entity, taken)
                // An entity fully taken is removed; otherwise it keeps only the remainder.
                if (rest.isEmpty) {
                    entity.discard()
                } else {
                    entity.item = rest
                }
            }
        }
        // The cache is dropped even when nothing was picked up.
        changed(ctx)
    }

    private fun harvest(ctx: WorkContext, ground: BlockPos) {
        // The plant is read again on arrival, so one that is no longer ready or harvestable is
        // left alone.
        val (pos, crop) = readyPlant(ctx, ground) ?: return
        val tool = harvestTool(ctx.villager, crop) ?: return
        val drops = Farming.harvest(ctx.level, ctx.villager, pos, crop, tool.breaks)
        // The cache is dropped before checking drops, so a harvest that dropped nothing still
        // forces a rescan.
        changed(ctx)
        if (drops.isEmpty()) return
        VillageAdvancements.award(ctx.level, VillageAdvancement.FIELD_HAND, ctx.villager)
        ctx.villager.playWorkSound()
        drops.forEach { give(ctx, it) }
    }

    /** An unfinished composter takes surplus seed; a ready one hands out bone meal to spend. */
    private fun compost(ctx: WorkContext) {
        val state = ctx.level.getBlockState(ctx.station)
        // An unfinished composter only takes one surplus seed; the sound plays only when
        // composting succeeds.
        if (!Farming.composterReady(state)) {
            val seed = surplusSeed(ctx) ?: return
            if (Farming.compost(ctx.level, ctx.villager, ctx.station, seed)) ctx.villager.playWorkSound()
            return
        }
        // A ready composter yields bone meal, which is spent or kept.
        val spare = Farming.takeBoneMeal(ctx.level, ctx.station)
        if (spare.isEmpty) return
        spend(ctx, spare)
    }

    private fun spend(ctx: WorkContext, boneMeal: ItemStack) {
        // The target is chosen from the first plant of each planted plot.
        val target = Farming.boneMealTarget(ctx.level, planted(ctx))
        // The roll is drawn whether or not there is a target.
        val roll = ctx.villager.random.nextDouble()
        // Bone meal goes on the field only when BoneMeal.useOnField agrees and there is a target.
        if (BoneMeal.useOnField(CoreConfig.get(CoreConfig.FIELD_USE_CHANCE), roll, target != null) && target != null) {
            Farming.useBoneMeal(ctx.level, target, boneMeal)
            changed(ctx)
        }
        // Any bone meal left over is kept, or dropped if the inventory is full.
        if (!boneMeal.isEmpty) give(ctx, boneMeal)
    }

    private fun planted(ctx: WorkContext): List<BlockPos> = field(ctx)
        .filter { it.kind == PlotKind.PLANTED }
        .mapNotNull { FieldScan.plantsAt(ctx.level, it.pos.toBlockPos()).firstOrNull()?.first }

    /**
     * Scans from the block below the station out to the farmer station radius, keyed by dimension
     * and station.
     */
    private fun field(ctx: WorkContext): List<Plot> = fields.get(GlobalPos.of(ctx.level.dimension(), ctx.station), ctx.now) {
        FieldScan.field(ctx.level, ctx.station.below(), ctx.villager, StationArea.of(ctx.level, ctx.station, Profession.FARMER))
    }

    /**
     * Forces the next field call to rescan.
     */
    private fun changed(ctx: WorkContext) = fields.invalidate(GlobalPos.of(ctx.level.dimension(), ctx.station))

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val left = ctx.villager.inventory.addItem(stack)
        // What does not fit in the inventory is dropped at the villager.
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }

    /** What the planted plots grow, counted by seed and on farmland. */
    internal class FieldCrops(plots: List<Plot>, grows: (Pos) -> Grown<Item>?) {
        /**
         * Plots whose crop is unknown, unloaded or absent are left out of both counts.
         */
        private val grown = plots.filter { it.kind == PlotKind.PLANTED }.mapNotNull { grows(it.pos) }
        private val bySeed = grown.groupingBy { it.seed }.eachCount()
        val onFarmland = grown.count { it.onFarmland }
        fun plots(seed: Item) = bySeed[seed] ?: 0
    }

    /**
     * replant holds stock for bare farmland awaiting seed; openGround for spreading onto open
     * ground.
     */
    private data class Keep(val replant: Int, val openGround: Int)

    /**
     * make is null when the seed is carried, otherwise the plan that would craft it.
     */
    private class Sowing(val crop: CropEntry, val seed: Item, val make: Crafting.Plan?)

    /** Seed recipes the villager can craft from its inventory, looked up once per seed. */
    private class SeedMaking(private val ctx: WorkContext) {
        /**
         * Stores null plans too, so a seed with no recipe is looked up only once.
         */
        private val plans = HashMap<Item, Crafting.Plan?>()

        /** Seeds with a recipe, ordered by the first inventory slot each recipe takes from. */
        val makeable: List<Item> by lazy {
            // Built lazily once per SeedMaking, so a pass sees the recipe state of its start.
            VawData.CROPS.entries.values
                .mapNotNull { it.seed }
                .distinct()
                .map { itemOf(it) }
                .mapNotNull { seed -> plan(seed)?.let { seed to it.takes.keys.min() } }
                .sortedBy { it.second }
                .map { it.first }
        }

        fun plan(seed: Item): Crafting.Plan? =
            if (plans.containsKey(seed)) plans[seed] else Farming.seedRecipe(ctx.level, ctx.villager, seed).also { plans[seed] = it }

        /**
         * Every non-empty slot the seed's recipe accepts, smallest stack first so small stacks are
         * used up before large ones; this is not cached.
         */
        fun ingredients(seed: Item): List<Int> {
            val inventory = ctx.villager.inventory
            return (0 until inventory.containerSize)
                .filter { slot -> !inventory.getItem(slot).isEmpty && Farming.seedRecipe(ctx.level, ctx.villager, seed, slot) != null }
                .sortedBy { inventory.getItem(it).count }
        }
    }

    /**
     * Walks to the standing spot, defaulting to the plot itself, and arrives with the plot and
     * step.
     */
    private fun goTo(ctx: WorkContext, ground: BlockPos, step: FarmStep, stand: BlockPos = ground): Task? = WorkService.walk(ctx, stand, AtPlot(ground, step))

    private fun equipFor(ctx: WorkContext, step: FarmStep): Boolean = when (step) {
        is FarmStep.Harvest -> {
            // Reads the plant again to pick the tool; if nothing is ready or no tool fits the step
            // fails.
            val crop = readyPlant(ctx, step.pos.toBlockPos())?.second
            when (val tool = crop?.let { harvestTool(ctx.villager, it)?.tool }) {
                is HarvestTool.Held -> equip(ctx.villager, tool.tool)
                HarvestTool.EmptyHand -> emptyHand(ctx.villager)
                null -> false
            }
        }
        is FarmStep.Till -> equip(ctx.villager, HOE)
        else -> true
    }

    /**
     * The hand can go empty when it already is or the held tool has a free slot to go to; regular
     * tools are tried before break tools.
     */
    private fun harvestTool(villager: Villager, crop: CropEntry): HarvestWith? {
        val canEmptyHand = Tools.working(villager).isEmpty || WorkService.hasFreeSlot(villager)
        HarvestTools.choose(crop.tools, { carries(villager, it) }, canEmptyHand)?.let { return HarvestWith(it, breaks = false) }
        HarvestTools.choose(crop.breakTools, { carries(villager, it) }, canEmptyHand)?.let { return HarvestWith(it, breaks = true) }
        return null
    }

    private fun takeHoe(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        if (!shelf.items.any { matches(it, HOE) }) return null
        // The hand holds one tool; the one it replaces goes into the inventory.
        if (!Tools.working(ctx.villager).isEmpty && !WorkService.hasFreeSlot(ctx.villager)) return null
        // The hoe is taken only at the station; until then the task is the walk there.
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        val hoe = ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { matches(it, HOE) }.firstOrNull() ?: return null
        val previous = Tools.working(ctx.villager)
        // The replaced tool goes into the inventory, or is dropped when it is full.
        if (!previous.isEmpty) give(ctx, previous.copy())
        Tools.setWorking(ctx.villager, hoe)
        return null
    }

    // Takes from the shelf the first tool a listed crop needs that is not yet carried.
    private fun takeListedTool(ctx: WorkContext): Task? {
        // Only tools that are neither held, stowed nor carried are fetched, one per pass.
        val wanted = listedTools().filterNot { carries(ctx.villager, it) }
        if (wanted.isEmpty()) return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val ref = wanted.find { r -> shelf.items.any { matches(it, r) } } ?: return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        // The tool goes into the inventory, not the hand; equipFor moves it there when a step
        // needs it.
        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { matches(it, ref) }.firstOrNull()?.let { give(ctx, it) }
        return null
    }

    /**
     * True with a hoe carried or on the shelf.
     */
    private fun growsField(ctx: WorkContext): Boolean {
        if (carries(ctx.villager, HOE)) return true
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return false
        return shelf.items.any { matches(it, HOE) }
    }

    private fun equip(villager: Villager, wanted: ItemRef): Boolean {
        if (matches(Tools.working(villager), wanted)) return true
        // Returns false when no inventory slot holds the wanted tool.
        val slot = (0 until villager.inventory.containerSize).firstOrNull { matches(villager.inventory.getItem(it), wanted) } ?: return false
        val tool = villager.inventory.removeItemNoUpdate(slot)
        // The old held tool goes into the slot the wanted tool left, which stays empty if the hand
        // was empty.
        villager.inventory.setItem(slot, Tools.working(villager).copy())
        Tools.setWorking(villager, tool)
        return true
    }

    // Moves the held tool into a free inventory slot.
    private fun emptyHand(villager: Villager): Boolean {
        val held = Tools.working(villager)
        if (held.isEmpty) return true
        // Returns false when no inventory slot is free, leaving the tool held.
        val slot = (0 until villager.inventory.containerSize).firstOrNull { villager.inventory.getItem(it).isEmpty } ?: return false
        villager.inventory.setItem(slot, held.copy())
        Tools.setWorking(villager, ItemStack.EMPTY)
        return true
    }

    // Held tools named by any enabled crop.
    private fun listedTools() = VawData.CROPS.entries.values
        .filter(FieldScan::enabled)
        .flatMap { it.tools + it.breakTools }
        .mapNotNull { (it as? HarvestTool.Held)?.tool }
        .distinct()

    /**
     * Checked against every tool reference, including crop tools.
     */
    private fun isTool(stack: ItemStack) = tools().any { matches(stack, it) }

    private fun carries(villager: Villager, ref: ItemRef): Boolean {
        // The held and stowed tools count, as does any inventory stack.
        if (matches(Tools.working(villager), ref) || matches(Tools.stowed(villager), ref)) return true
        return villager.inventory.items.any { matches(it, ref) }
    }
}
