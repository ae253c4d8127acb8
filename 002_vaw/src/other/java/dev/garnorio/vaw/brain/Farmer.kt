package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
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
import dev.garnorio.vaw.logic.crop.HarvestTool
import dev.garnorio.vaw.logic.crop.HarvestTools
import dev.garnorio.vaw.logic.crop.PlantChoice
import dev.garnorio.vaw.logic.crop.Plot
import dev.garnorio.vaw.logic.crop.PlotKind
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
import dev.garnorio.vaw.world.getId
import dev.garnorio.vaw.world.itemOf
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.FarmlandBlock
import net.minecraft.world.phys.AABB
import kotlin.math.min

object Farmer : Job {
    private val HOE = Requirements.HOE

    private val TOOLS = ItemRef("vaw:farmer_tools", true)

    /** How far above the field ground loose drops are still picked up. */
    private const val LOOSE_HEIGHT = 4.0

    override fun carriedTools(villager: Villager): List<ItemStack> =
        villager.inventory.items.filter(::isTool)

    override fun tools(): List<ItemRef> = listOf(TOOLS) + listedTools()

    override fun reserves(ctx: WorkContext, stack: ItemStack): Boolean = isTool(stack)

    override fun holds(stack: ItemStack): Boolean = stack.`is`(Items.GLISTERING_MELON_SLICE)

    /** How many of `item` the farmer keeps back for seeds, cuttings and gilding. */
    override fun keeps(ctx: WorkContext, item: Item): Int {
        val stack = ItemStack(item)
        val plots = reachable(ctx, field(ctx))
        val sowings = sowings(ctx, plots)
        // Counts one per sowing whose craft plan draws from a slot now holding `item`, whatever
        // count the plan takes from that slot.
        fun forSeed() = sowings.values.count { sowing -> sowing.make?.takes?.keys?.any { ctx.villager.inventory.getItem(it).`is`(item) } == true }

        return when {
            item == Items.MELON_SLICE -> melonsToGild(ctx) + forSeed()
            Farming.cropForSeed(stack) != null -> FieldRules.awaitingSeed(plots).size + forSeed()
            else -> {
                // Items that are neither seed nor cutting are kept only for seed crafting and for
                // plain sowings that use them directly. Break-and-replant crops are left out.
                val cutting = Farming.cropForCutting(stack) ?: return forSeed() + sowings.values.count { it.seed == item && it.make == null && it.crop.mode != CropMode.BREAK_AND_REPLANT }
                sowable(ctx, listOf(cutting), plots).size + forSeed() + sowings.values.count { it.seed == item && it.make == null && it.crop.mode != CropMode.BREAK_AND_REPLANT }
            }
        }
    }

    /** The sowing for each plot awaiting seed; plots with nothing to sow are left out. */
    private fun sowings(ctx: WorkContext, plots: List<Plot>): Map<Pos, Sowing> =
        FieldRules.awaitingSeed(plots).mapNotNull { plot ->
            sowingFor(ctx, plot.pos.toBlockPos())?.let { plot.pos to it }
        }.toMap()

    private fun sowingFor(ctx: WorkContext, ground: BlockPos): Sowing? {
        val held = ctx.villager.inventory.items.filterNot(ItemStack::isEmpty).map { it.item }.distinct()
        val neighbour = FieldScan.seedsAround(ctx.level, ground).map(::itemOf)
        // Carried seeds first, then neighbours' seeds that have a recipe.
        val options = LinkedHashMap<Item, Sowing>()
        // Options keep insertion order, so carried seeds come before neighbours' seeds.
        held.forEach { seed -> cropFor(ctx, ground, seed)?.let { options[seed] = Sowing(it, seed, null) } }
        (neighbour.distinct() - options.keys).forEach { seed ->
            val crop = cropFor(ctx, ground, seed) ?: return@forEach
            Farming.seedRecipe(ctx.level, ctx.villager, seed)?.let { options[seed] = Sowing(crop, seed, it) }
        }
        // Carried break-and-replant seeds are passed apart from the rest. No choice means nothing
        // can be sown here.
        val choose = PlantChoice.choose(neighbour, options.keys.toList(), held.filter { options[it]?.crop?.mode == CropMode.BREAK_AND_REPLANT })
            ?: return null
        return options[choose]
    }

    /** Crafts a seed from crop items in the planned inventory slots. */
    private fun makeSeed(ctx: WorkContext, plan: Crafting.Plan): Task? =
        WorkService.make(ctx, plan.result, held = false) {
            val inv = ctx.villager.inventory
            // Every planned slot is checked before any is emptied. If the inventory changed since
            // planning, the craft fails with nothing removed.
            if (plan.takes.any { (o, n) -> !inv.getItem(o).`is`(VawTags.CROP_ITEMS) || inv.getItem(o).count < n }) return@make false
            plan.takes.forEach { (o, n) -> inv.removeItem(o, n) }
            inv.setChanged()
            true
        }

    private fun reachable(ctx: WorkContext, plots: List<Plot>): List<Plot> = plots.map {
        // Bare or tillable plots this worker has lately skipped are marked OTHER, so the planner
        // passes them over for now.
        if (it.kind in setOf(PlotKind.BARE_FARMLAND, PlotKind.TILLABLE) && ctx.worker.skipped(it.pos.toBlockPos(), ctx.now))
            it.copy(kind = PlotKind.OTHER) else it
    }

    override fun decide(ctx: WorkContext): Task? {
        // A hoe fetch that finishes without a walk returns null, so the same call goes on to the
        // later steps.
        if (!ctx.villager.carries(HOE)) takeHoe(ctx)?.let { return it }
        // Without a free slot, nothing below can store its result, so the farmer idles.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        takeListedTool(ctx)?.let { return it }
        gild(ctx)?.let { return it }
        val plots = reachable(ctx, field(ctx))
        val sowings = sowings(ctx, plots)
        val dressed = plots.map {
            // Bare farmland with no sowing counts as OTHER, so the planner never sends the
            // villager to a plot he cannot sow.
            if (it.kind == PlotKind.BARE_FARMLAND && it.pos !in sowings) it.copy(kind = PlotKind.OTHER) else it
        }
        val step = FarmPlan.next(
            dressed,
            ripe(ctx, plots),
            ctx.villager.blockPosition().toPos(),
            sowings.isNotEmpty() || Farming.hasSeed(ctx.villager),
            ctx.villager.carries(HOE),
            canCompost(ctx, plots),
            sowableGround(ctx, plots),
            loose(ctx).map { it.blockPosition().toPos() }.toSet(),
        )
        // Tools are swapped before walking; the result is ignored here because arrival checks it
        // again.
        equipFor(ctx, step)
        return when (step) {
            is FarmStep.Harvest -> goTo(ctx, step.pos.toBlockPos(), step, stand = step.stand.toBlockPos())
            // A seed that has to be crafted is made before walking to the plot.
            is FarmStep.Plant -> {
                val sowing = sowings[step.pos]
                // If the seed cannot be crafted now, the villager still walks to the plot. On
                // arrival the sowing is chosen again, and a seed that still needs crafting is not
                // sown.
                if (sowing?.make != null) makeSeed(ctx, sowing.make!!)?.let { return it }
                // Stands on the plot's approach when the scan found one, otherwise on the plot
                // itself.
                goTo(ctx, step.pos.toBlockPos(), step, stand = (plots.firstOrNull { it.pos == step.pos }?.approach ?: step.pos).toBlockPos())
            }
            is FarmStep.Till -> goTo(ctx, step.pos.toBlockPos(), step)
            is FarmStep.Collect -> goTo(ctx, step.pos.toBlockPos(), step)
            FarmStep.Compost -> goTo(ctx, ctx.station, step)
            FarmStep.Idle -> null
        }
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        val at = arrival as? AtPlot ?: return

        // Nothing is done without the right tool in hand.
        if (!equipFor(ctx, at.step)) return

        when (at.step) {
            is FarmStep.Harvest -> harvest(ctx, at.ground)
            is FarmStep.Plant -> if (plant(ctx, at.ground)) changed(ctx)
            is FarmStep.Till -> till(ctx, at.ground)
            is FarmStep.Collect -> collect(ctx)
            FarmStep.Compost -> compost(ctx)
            FarmStep.Idle -> {}
        }
    }

    // ── Detours ──────────────────────────────────────────────────────

    /** Crafts the glistering melon slices still asked for by the order book. */
    private fun gild(ctx: WorkContext): Task? {
        val gilded = Items.GLISTERING_MELON_SLICE
        // Slices already carried count against the first order.
        val want = gildOrders(ctx) - ctx.villager.inventory.countItem(gilded)
        if (want <= 0) return null
        val shelf = carriedAndShelf(ctx) ?: return null
        val plan = Crafting.plan(ctx.level, gilded, shelf) ?: return null
        return WorkService.make(
            ctx, plan.result, held = false,
            consume = { consumeCarriedAndShelf(ctx, plan) },
        )
    }

    /** The count of the first order for glistering melon slices, or 0. */
    private fun gildOrders(ctx: WorkContext): Int = WorkService.ordersFor(ctx, Items.GLISTERING_MELON_SLICE).firstOrNull()?.count ?: 0

    /** Gold nuggets needed for one glistering melon slice. */
    private const val NUGGETS_PER_SLICE = 8

    /** Melon slices still to gild, no more than the nuggets on the shelf pay for. */
    private fun melonsToGild(ctx: WorkContext): Int {
        val want = gildOrders(ctx) - ctx.villager.inventory.countItem(Items.GLISTERING_MELON_SLICE)
        if (want <= 0) return 0
        val gold = ShelfAccess.at(ctx.level, ctx.shelf)?.items
            ?.sumOf { if (it.`is`(Items.GOLD_NUGGET)) it.count else 0 } ?: 0
        // Caps orders by gold: wanting 5 slices with 20 nuggets on the shelf gives min(5, 20 / 8)
        // = 2.
        return min(want, gold / NUGGETS_PER_SLICE)
    }

    private fun canCompost(ctx: WorkContext, plots: List<Plot>): Boolean {
        val bin = ctx.level.getBlockState(ctx.station)
        // `&&` binds tighter than `||`, so composting is offered when the bin is ready, or else
        // only when the field is fully planted and the villager carries surplus seed.
        return Farming.composterReady(bin) ||
            FieldRules.fullyPlanted(plots, ctx.villager.carries(HOE)) && Farming.hasSurplusSeed(ctx.villager)
    }

    // ── Hands ────────────────────────────────────────────────────────

    private fun till(ctx: WorkContext, ground: BlockPos) {
        // Tilling waits until SettledLight.caughtUp holds for this ground. Until then the cache is
        // left as it is and the step is tried again later.
        if (!SettledLight.caughtUp(ctx.level, ctx.villager.uuid, ground)) return

        // Re-scan the plot: the cached field may be out of date.
        if (FieldRules.tillable(listOf(FieldScan.plot(ctx.level, ground, ctx.villager))).isNotEmpty()) {
            Farming.till(ctx.level, ctx.villager, ground)
        }
        // Invalidated even when nothing was tilled, so a plot that turned out not to be tillable
        // is rescanned.
        changed(ctx)
    }

    private fun plant(ctx: WorkContext, ground: BlockPos): Boolean {
        val bare = ctx.level.getBlockState(ground).block is FarmlandBlock
        // Farmland takes a seed; any other ground can only take a cutting.
        if (bare) {
            val sowing = sowingFor(ctx, ground)
            // A seed that still has to be crafted is not sown here.
            if (sowing == null || sowing.make != null) return false

            return Farming.sow(ctx.level, ctx.villager, ground, sowing.crop, sowing.seed)
        }
        val crops = sowable(ctx, cuttings(ctx), field(ctx))[ground.toPos()].orEmpty()
        val inv = ctx.villager.inventory
        val held = inv.items.filterNot(ItemStack::isEmpty).map { it.item }.distinct()
            .filter { seed -> crops.any { it.seed == getId(seed) } }
        val neighbour = FieldScan.seedsAround(ctx.level, ground).map(::itemOf)
        // Only carried cuttings are offered, passed as both the options and the preferred list.
        val seed = PlantChoice.choose(neighbour, held, held) ?: return false
        return Farming.sow(ctx.level, ctx.villager, ground, crops.first { it.seed == getId(seed) }, seed)
    }

    // ── The vacuum ───────────────────────────────────────────────────

    /** Crop items lying around the station's field, up to LOOSE_HEIGHT above the ground. */
    private fun loose(ctx: WorkContext): List<ItemEntity> {
        val reach = StationArea.of(ctx.level, ctx.station, Profession.FARMER)
        val ground = ctx.station.below()
        return ctx.level.getEntitiesOfClass(
            ItemEntity::class.java,
            AABB(ground).inflate(reach, 0.0, reach).expandTowards(0.0, LOOSE_HEIGHT, 0.0).expandTowards(0.0, -1.0, 0.0),
        ) { it.isAlive && !it.hasPickUpDelay() && it.item.`is`(VawTags.CROP_ITEMS) }
    }

    private fun collect(ctx: WorkContext) {
        // Picks up every drop within reach of where the villager stands.
        val reach = AABB(ctx.villager.blockPosition()).inflate(4.0)
        for (drop in loose(ctx).filter { reach.intersects(it.boundingBox) }) {
            val stack = drop.item
            // A copy is offered so the drop keeps its own stack until the taken count is known.
            // For example, 10 seeds with room for 6 leaves rest 4, so took is 6 and the drop
            // shrinks to 4.
            val rest = ctx.villager.inventory.addItem(stack.copy())
            val took = stack.count - rest.count
            if (took == 0) continue
            ctx.villager.take(drop, took)
            // The entity is removed only when all of it was taken.
            if (rest.isEmpty) drop.discard() else drop.item = rest
        }
        changed(ctx)
    }

    // ── Hands ────────────────────────────────────────────────────────

    private fun harvest(ctx: WorkContext, ground: BlockPos) {
        val (plant, crop) = readyPlant(ctx, ground) ?: return
        val take = Farming.harvest(ctx.level, ctx.villager, plant, crop)

        // Changed even when nothing dropped.
        changed(ctx)
        if (take.isEmpty()) return
        VillageAdvancements.award(ctx.level, VillageAdvancement.FIELD_HAND, ctx.villager)
        ctx.villager.playWorkSound()

        take.forEach { give(ctx, it) }
    }

    /** Fills the composter, or takes bone meal out of it once it is ready. */
    private fun compost(ctx: WorkContext) {
        val bin = ctx.level.getBlockState(ctx.station)
        if (!Farming.composterReady(bin)) {
            if (Farming.compost(ctx.level, ctx.villager, ctx.station)) ctx.villager.playWorkSound()
            return
        }

        val meal = Farming.takeBoneMeal(ctx.level, ctx.station)
        if (meal.isEmpty) return
        spend(ctx, meal)
    }

    /** Uses the bone meal on a planted crop if the roll allows; whatever is left is kept. */
    private fun spend(ctx: WorkContext, meal: ItemStack) {
        val target = Farming.boneMealTarget(ctx.level, planted(ctx))
        val use = ctx.villager.random.nextDouble()
        // `target != null` is tested again so the call below gets a non-null position.
        if (BoneMeal.useOnField(CoreConfig.get(CoreConfig.FIELD_USE_CHANCE), use, target != null) && target != null) {
            Farming.useBoneMeal(ctx.level, target, meal)
            changed(ctx)
        }
        // Anything useBoneMeal leaves in the stack, or the whole stack when the roll fails, goes
        // to the inventory.
        if (!meal.isEmpty) give(ctx, meal)
    }

    private fun takeHoe(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        if (shelf.items.none { it.matches(HOE) }) return null

        // The tool in hand moves to the inventory, so there must be room for it.
        if (!Tools.working(ctx.villager).isEmpty && !WorkService.hasFreeSlot(ctx.villager)) return null

        // The walk starts only once the shelf is known to hold a hoe.
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)

        val hoe = ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.matches(HOE) }.firstOrNull() ?: return null

        // The hoe goes into the working hand; the previous tool into the inventory.
        val held = Tools.working(ctx.villager)
        if (!held.isEmpty) give(ctx, held.copy())
        Tools.setWorking(ctx.villager, hoe)
        // Returns null after equipping so decide carries on in the same call.
        return null
    }

    /** Fetches one missing listed tool from the shelf into the inventory. */
    private fun takeListedTool(ctx: WorkContext): Task? {
        val wanted = listedTools().filterNot { ctx.villager.carries(it) }
        if (wanted.isEmpty()) return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null

        // Takes the first wanted tool the shelf actually has, in listedTools order.
        val ref = wanted.firstOrNull { r -> shelf.items.any { it.matches(r) } } ?: return null

        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)

        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.matches(ref) }.firstOrNull()?.let { give(ctx, it) }
        return null
    }

    // ── Tools ──────────────────────────

    /** The held tools named by enabled crops. */
    private fun listedTools(): List<ItemRef> =
        VawData.CROPS.entries.values.asSequence()
            .filter { FieldScan.enabled(it) }
            .flatMap { it.tools }
            .filterIsInstance<HarvestTool.Held>()
            .map(HarvestTool.Held::tool)
            .distinct()
            .toList()

    private fun isTool(stack: ItemStack): Boolean = tools().any(stack::matches)

    /** Whether a hoe is at hand, carried or on the shelf. */
    private fun growsField(ctx: WorkContext): Boolean {
        if (ctx.villager.carries(HOE)) return true
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf)?.items ?: return false
        return shelf.any { it.matches(HOE) }
    }

    private fun Villager.carries(ref: ItemRef) =
        Tools.working(this).matches(ref) || Tools.stowed(this).matches(ref) || inventory.items.any { it.matches(ref) }

    // ── Equipment ────────────────────────────────────────────────────

    /**
     * Puts the right tool in the working hand: the hoe for tilling, and for
     * harvesting the crop's own tool or an empty hand.
     */
    private fun equipFor(ctx: WorkContext, step: FarmStep): Boolean = when (step) {
        is FarmStep.Till -> equip(ctx.villager, HOE)
        is FarmStep.Harvest -> when (val tool = readyPlant(ctx, step.pos.toBlockPos())?.second?.let { harvestTool(ctx.villager, it) }) {
            is HarvestTool.Held -> equip(ctx.villager, tool.tool)
            HarvestTool.EmptyHand -> ctx.villager.emptyHand()
            null -> false
        }

        else -> true
    }

    private fun harvestTool(villager: Villager, crop: CropEntry) =
        HarvestTools.choose(crop.tools, { villager.carries(it) }, Tools.working(villager).isEmpty || WorkService.hasFreeSlot(villager))

    private fun equip(villager: Villager, wanted: ItemRef): Boolean {
        if (Tools.working(villager).matches(wanted)) return true
        val inv = villager.inventory
        val slot = (0 until inv.containerSize).firstOrNull { inv.getItem(it).matches(wanted) } ?: return false
        val tool = inv.removeItemNoUpdate(slot)
        // Swap in place: the slot receives the former working tool, or an empty stack if the hand
        // was empty.
        inv.setItem(slot, Tools.working(villager).copy())
        Tools.setWorking(villager, tool)
        return true
    }

    /** Moves the working tool into a free inventory slot, for harvests that need no tool. */
    private fun Villager.emptyHand(): Boolean {
        val tool = Tools.working(this)
        if (tool.isEmpty) return true
        // With no empty slot the hand stays full, and the harvest is not attempted.
        val slot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).isEmpty } ?: return false
        inventory.setItem(slot, tool.copy())
        Tools.setWorking(this, ItemStack.EMPTY)
        return true
    }

    // ── Scanning ─────────────────────────────────────────────────────

    private fun planted(ctx: WorkContext): List<BlockPos> = field(ctx)
        .filter { it.kind == PlotKind.PLANTED }
        .mapNotNull { FieldScan.plantsAt(ctx.level, it.pos.toBlockPos()).firstOrNull()?.first }

    /** Ground that a carried cutting could be planted on. */
    private fun sowableGround(ctx: WorkContext, plots: List<Plot>): Set<Pos> = sowable(ctx, cuttings(ctx), plots).keys

    /** For each open plot, the cuttings that may be planted there; empty without cuttings or a hoe. */
    private fun sowable(ctx: WorkContext, cuttings: List<CropEntry>, plots: List<Plot>): Map<Pos, List<CropEntry>> {
        if (cuttings.isEmpty() || !growsField(ctx)) return emptyMap()
        val worth = plots.filter {
            // Cuttings go only on open ground with an approach that this worker has not lately
            // skipped. Planted plots and bare farmland are seed ground.
            it.kind != PlotKind.PLANTED && it.kind != PlotKind.BARE_FARMLAND && it.approach != null &&
                !ctx.worker.skipped(it.pos.toBlockPos(), ctx.now)
        }
        val waters = CoreConfig.get(CoreConfig.PLANT_CUTTINGS_NEAR_WATER)
        val near = HashMap<Pos, Boolean>()
        val out = HashMap<Pos, MutableList<CropEntry>>()
        for (cutting in cuttings.distinct()) {
            val fits = worth.filter { Farming.stands(ctx.level, cutting, it.pos.toBlockPos()) }
            // Water nearness is cached per position across cuttings. Tillable plots reuse the
            // hydration found by the scan instead of searching again.
            val (withWater, dry) = fits.partition { near.getOrPut(it.pos) {
                if (it.kind == PlotKind.TILLABLE) it.hydrated else FieldScan.nearWater(ctx.level, it.pos.toBlockPos())
            } }
            FieldRules.sowable(dry.mapTo(HashSet(), Plot::pos), withWater.mapTo(HashSet(), Plot::pos), waters)
                .forEach { out.getOrPut(it) { mutableListOf() } += cutting }
        }
        return out
    }

    private fun cuttings(ctx: WorkContext): List<CropEntry> =
        ctx.villager.inventory.items.mapNotNull { Farming.cropForCutting(it) }

    private fun ripe(ctx: WorkContext, plots: List<Plot>): Set<Pos> = plots
        .filter { it.kind == PlotKind.PLANTED }
        .filter { readyPlant(ctx, it.pos.toBlockPos()) != null }
        .map { it.pos }.toSet()

    /** The first plant on this ground that is ripe and has a usable harvest tool. */
    private fun readyPlant(ctx: WorkContext, ground: BlockPos): Pair<BlockPos, CropEntry>? =
        FieldScan.plantsAt(ctx.level, ground).firstOrNull { (pos, crop) ->
            FieldScan.readyToHarvest(ctx.level, pos, crop) && harvestTool(ctx.villager, crop) != null
        }

    // ── Movement ─────────────────────────────────────────────────────

    /** `stand` is where to walk; `ground` is what the step is for. */
    private fun goTo(ctx: WorkContext, ground: BlockPos, step: FarmStep, stand: BlockPos = ground): Task? =
        WorkService.walk(ctx, stand, AtPlot(ground, step))

    // ── Field cache ──────────────────────────────────────────────────

    private val fields = ScanCache<BlockPos, List<Plot>>(40)

    /** Drops all cached fields. */
    fun clear() { fields.clear() }

    /**
     * Cached per station position, so farmers sharing a station share one scan.
     */
    private fun field(ctx: WorkContext): List<Plot> = fields.get(ctx.station, ctx.now) {
        FieldScan.field(
            ctx.level, ctx.station.below(), ctx.villager,
            StationArea.of(ctx.level, ctx.station, Profession.FARMER),
        )
    }

    private fun cropFor(ctx: WorkContext, ground: BlockPos, seed: Item): CropEntry? =
        Farming.cropsForSeed(getId(seed)).firstOrNull { Farming.sowsOn(ctx.level, it, ground) }

    /**
     * Drops this station's field so the next decide rescans it.
     */
    private fun changed(ctx: WorkContext) = fields.invalidate(ctx.station)

    // ── Carrying home ────────────────────────────────

    private class Sowing(val crop: CropEntry, val seed: Item, val make: Crafting.Plan?)

    /** Into the inventory; whatever does not fit is dropped at the villager. */
    private fun give(ctx: WorkContext, stack: ItemStack) {
        val rest = ctx.villager.inventory.addItem(stack)
        // Overflow is spawned at the villager rather than lost.
        if (!rest.isEmpty) ctx.villager.spawnAtLocation(ctx.level, rest)
    }
}
