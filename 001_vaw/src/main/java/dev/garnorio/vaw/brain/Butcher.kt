package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.animal.PopulationLoop
import dev.garnorio.vaw.logic.animal.SmokeSplit
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.AnimalMarks
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.Census
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.StationArea
import dev.garnorio.vaw.world.Transport
import dev.garnorio.vaw.world.matches

import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * The butcher job: breeds and culls the herds around the station, leads animals
 * to the smoker to cull them there, smokes the meat and gathers loose drops.
 */
object Butcher : Job {
    /** The tool needed to cull. */
    private val TOOL = Requirements.CULLING_TOOL

    /** Per villager: the animal standing at the smoker, and the tick it got there. */
    private val arrivals = HashMap<UUID, Pair<UUID, Long>>()

    /** How close to the smoker an animal has to be to be culled there. */
    private const val CULL_REACH = 1.5

    /** When each villager last checked whether the led animal can walk to the station. */
    private val probes = HashMap<UUID, Long>()

    /** Per villager: how close the led animal has come to the station, and since when. */
    private val closest = HashMap<UUID, Closest>()

    /** Per villager: how close the led animal has come to an aim point, and since when. */
    private val nearest = HashMap<UUID, Nearest>()

    /** Within this distance of the gate a led animal is never lifted out. */
    private const val IN_GATE = 1.0

    /** How close the villager has to be to the gate to count as waiting at it. */
    private const val AT_GATE = 3.0

    /** How much closer the animal has to get to count as progress. */
    private const val CULL_PROGRESS = 0.25

    /** How long an animal close to the smoker may stop getting closer before it is culled anyway. */
    private const val CULL_SETTLE_TICKS = 60L

    /** What counts as close to the smoker for [CULL_SETTLE_TICKS]. */
    private const val CULL_SETTLE_REACH = 2.5

    /** How often the path check for a led animal may run. */
    private const val CULL_PROBE_TICKS = 60L

    /** How long to wait before checking on a led animal again. */
    private const val STEP_TICKS = 10L

    /** Delay before the next decision after a kill or a feeding. */
    private const val LOOK_AGAIN_TICKS = 10L

    /** Per villager and item: how much of the carried meat goes to the smoker and how much stays raw. */
    private val splits = HashMap<UUID, HashMap<Item, Split>>()

    /** Vertical reach of the search for loose items. */
    private const val LOOSE_HEIGHT = 3.0

    /** The eight squares around the station. */
    private fun squaresAround(station: BlockPos) = (-1..1).flatMap { dx ->
        (-1..1).map { dz -> station.offset(dx, 0, dz) }
    }.filter { it != station }

    /** The square next to the station the animal is driven to: not the butcher's, not the stand square. */
    private fun cullSquare(ctx: WorkContext, animal: LivingEntity, stand: BlockPos?): BlockPos? {
        val butcherAt = ctx.villager.blockPosition()
        // Picks the free square nearest the animal, skipping the villager's own square and the
        // stand square.
        return squaresAround(ctx.station)
            .filter { it != butcherAt && it != stand && standable(ctx.level, it) }
            .minByOrNull { it.distToCenterSqr(animal.position()) }
    }

    /** The square next to the station the villager stands on while bringing an animal in. */
    private fun standSquare(ctx: WorkContext, animal: LivingEntity): BlockPos? {
        // A carried animal does not block a square.
        val at = if (Transport.carried(animal)) null else animal.blockPosition()
        return squaresAround(ctx.station)
            .filter { it != at && standable(ctx.level, it) }
            .minByOrNull { it.distToCenterSqr(ctx.villager.position()) }
    }

    /** Whether the animal stands within [CULL_REACH] of the station, ignoring height. */
    private fun atSmoker(station: BlockPos, animal: LivingEntity): Boolean {
        val dx = animal.x - (station.x + 0.5)
        val dz = animal.z - (station.z + 0.5)
        // 2.25 is CULL_REACH squared (1.5 × 1.5), which avoids a square root.
        return dx * dx + dz * dz <= 2.25
    }

    /** Drops the state kept for every villager. */
    fun clear() {
        // Clears every villager's entries in these maps only.
        arrivals.clear()
        probes.clear()
        closest.clear()
        nearest.clear()
        splits.clear()
    }

    fun forget(level: ServerLevel, villager: Villager) {
        arrivals.remove(villager.uuid)
        probes.remove(villager.uuid)
        closest.remove(villager.uuid)
        nearest.remove(villager.uuid)
        splits.remove(villager.uuid)
        // Besides these maps, the villager's animal marks and every led animal are released too.
        villager.uuid.also { AnimalMarks.forget(it) }
        Transport.releaseAll(level, villager)
    }

    /**
     * Any food counts as dinner all day.
     */
    override fun keepsDinnerAllDay(stack: ItemStack) = WorkService.isFood(stack)

    override fun reserves(ctx: WorkContext, stack: ItemStack) = false

    /** Raw meat kept back for the smoker. */
    override fun keeps(ctx: WorkContext, item: Item): Int {
        val stack = ItemStack(item)
        if (!WorkService.isFood(stack) || !hasFuel(ctx, stack)) return 0
        val cooked = Furnaces.result(ctx.level, stack, RecipeType.SMOKING) ?: return 0
        val share = split(ctx, item).smoke
        // Without a cooked share, the whole smoke share is kept back and the pantry cap below
        // never applies.
        WorkService.cookedShare(ctx, stack, cooked) ?: return share
        // What already sits in the smoker counts against the pantry's room.
        val smoker = Furnaces.at(ctx.level, ctx.station)
        val inSmoker = smoker?.getItem(0)?.takeIf { it.`is`(item) }?.count ?: 0
        val inOut = smoker?.getItem(2)?.takeIf { it.`is`(cooked.item) }?.count ?: 0
        // Example: pantry room 16, carried cooked 5, 3 raw in the input slot and 2 in the output
        // gives a bay of 6, so a share of 10 is cut to 6. A negative bay counts as 0.
        val bay = WorkService.pantryRoom(ctx, cooked) -
            ctx.villager.inventory.countItem(cooked.item) -
            inSmoker - inOut
        return share.coerceAtMost(bay.coerceAtLeast(0))
    }

    /** Meat carried beyond what is kept back and what the pantry has room for. */
    override fun storageShare(ctx: WorkContext, stack: ItemStack): Int? {
        if (!meat(stack) || !ctx.worker.working || tending(ctx)) return null
        val left = ctx.villager.inventory.countItem(stack.item) -
            WorkService.keptBack(ctx.villager, stack.item) - keeps(ctx, stack.item)
        // Example: 20 carried, 2 kept back and 6 kept for the smoker leave 12. With pantry room 8,
        // 4 go to storage. Returns null rather than a number for non-meat, off shift or while
        // there is herd work.
        return (left - WorkService.pantryRoom(ctx, stack)).coerceAtLeast(0)
    }

    private fun meat(stack: ItemStack) = WorkService.isFood(stack) && !stack.`is`(VawTags.VILLAGER_RESERVE)

    /** Per carried item: how many are meant for the smoker and how many stay raw. */
    private fun split(ctx: WorkContext, item: Item): Split {
        val split = splits.getOrPut(ctx.villager.uuid) { HashMap() }.getOrPut(item) { Split(0, 0) }
        // Kept-back items never count as carried, and the count never goes below 0.
        val carried = (ctx.villager.inventory.countItem(item) - WorkService.keptBack(ctx.villager, item)).coerceAtLeast(0)
        // Items that left the inventory come off the raw part first.
        val over = split.smoke + split.raw - carried
        if (over > 0) {
            val fromRaw = minOf(over, split.raw)
            split.raw -= fromRaw
            split.smoke -= over - fromRaw
        }
        // New items are divided between smoke and raw.
        val fresh = carried - split.smoke - split.raw
        if (fresh > 0) {
            val smoke = SmokeSplit.smoked(
                split.smokedEver, split.counted - split.smokedEver, fresh, smokedShare(ctx, ItemStack(item))
            )
            split.counted += fresh
            split.smokedEver += smoke
            split.smoke += smoke
            split.raw += fresh - smoke
        }
        return split
    }

    /** Brings the split of every tracked item up to date. */
    private fun settle(ctx: WorkContext) {
        val map = splits[ctx.villager.uuid] ?: return
        for (item in map.keys.toList()) split(ctx, item)
    }

    /** The share of this meat that should be smoked. */
    private fun smokedShare(ctx: WorkContext, stack: ItemStack): Double {
        val cooked = Furnaces.result(ctx.level, stack, RecipeType.SMOKING) ?: return 0.0
        return WorkService.cookedShare(ctx, stack, cooked)
            ?: if (WorkService.pantryRoom(ctx, stack) > 0) 0.0 else 1.0
    }

    override fun pantryTripWaits(ctx: WorkContext, stack: ItemStack): Boolean {
        // A pantry trip waits while there is herd work, meat to store or smoker work.
        return WorkService.isFood(stack) && (tending(ctx) || storing(ctx) || smoking(ctx))
    }

    private fun storing(ctx: WorkContext): Boolean {
        val held = ctx.villager.inventory.items.filter { s ->
            !s.isEmpty && (storageShare(ctx, s) ?: 0) > 0
        }
        return held.isNotEmpty() && WorkService.canStore(ctx, held)
    }

    private fun smoking(ctx: WorkContext): Boolean {
        val smoker = Furnaces.at(ctx.level, ctx.station) ?: return false
        return Furnaces.batchDone(smoker) || Furnaces.empty(smoker) && nextBatch(ctx, smoker) != null
    }

    /** Whether there is herd work: an animal in hand, or one to feed or cull. */
    private fun tending(ctx: WorkContext): Boolean {
        if (Transport.held(ctx.level, ctx.villager) != null) return true
        return herd(ctx).any { species -> census(ctx, species).let { toFeed(ctx, it) != null || toCull(ctx, it) != null } }
    }

    /** The species this station keeps, shared out among the butcher stations nearby. */
    private fun herd(ctx: WorkContext): List<String> {
        val stations = Stations.butcherStations(
            ctx.level, ctx.station,
            StationArea.of(ctx.level, ctx.station, Profession.BUTCHER) * 2, ctx.now
        )
        // Sorted so the species order, and with it which species is worked first, is the same on
        // every call.
        return Herds.heldBy(ctx.level, ctx.station, ctx.now, stations).sorted()
    }

    private fun census(ctx: WorkContext, species: String) =
        Herds.census(ctx.level, ctx.station, Profession.BUTCHER, species, ctx.now, ctx.villager.uuid)

    /** Fuel, when the smoker is out of it and there is meat to smoke. */
    override fun wants(villager: Villager, level: ServerLevel): ItemRef? {
        val smoker = BindingService.jobSite(villager, level)?.let { Furnaces.at(level, it) } ?: return null
        // Fuel is wanted only when the smoker is out of it and meat waits in the input slot or the
        // inventory.
        if (!Furnaces.outOfFuel(smoker)) return null
        val meat = !smoker.getItem(0).isEmpty ||
            villager.inventory.items.any { Furnaces.cooks(level, it, RecipeType.SMOKING) }
        return if (meat) Furnaces.FUEL_ICON else null
    }

    override fun tools(): List<ItemRef> = listOf(TOOL)

    /** Culls the animal in hand and any strays, then releases the remaining cull marks. */
    override fun endShift(ctx: WorkContext) {
        // At the end of the shift the held animal and the strays are culled on the spot, without
        // leading them to the smoker.
        Transport.held(ctx.level, ctx.villager)?.let { cull(ctx, it) }
        for (stray in Transport.strays(ctx.level, ctx.villager)) cull(ctx, stray)
        ctx.villager.uuid.also { AnimalMarks.releaseCullMarks(it) }
    }

    override fun decide(ctx: WorkContext): Task? {
        // Splits are brought up to date first, so every check below sees the current inventory.
        settle(ctx)
        takeTool(ctx)?.let { return it }
        // Leading and adopting strays only happen with a free slot. Otherwise the held animal
        // waits while smoking and seeds go first.
        if (WorkService.hasFreeSlot(ctx.villager)) {
            Transport.held(ctx.level, ctx.villager)?.let { return bringIn(ctx, it) }
            Transport.strays(ctx.level, ctx.villager).firstOrNull()?.let {
                if (Transport.adopt(ctx.villager, it, ctx.now)) {
                    AnimalMarks.markForCull(it, ctx.villager)
                    return bringIn(ctx, it)
                }
            }
        }
        cook(ctx)?.let { return it }
        returnSeeds(ctx)?.let { return it }
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        val herd = herd(ctx)
        // Culling in any species comes before feeding in any species.
        for (species in herd) toCull(ctx, census(ctx, species))?.let { return startCull(ctx, it) }
        for (species in herd) when (val work = feed(ctx, census(ctx, species))) {
            is Feeding.Walk -> return work.task
            // A feeding ends this decision and asks for the next one after LOOK_AGAIN_TICKS.
            Feeding.Fed -> { looksAgainSoon(ctx); return null }
            Feeding.Nothing -> Unit
        }
        return gatherLoose(ctx)
    }

    /** Walks to the nearest loose item there is room for. */
    private fun gatherLoose(ctx: WorkContext): Task? {
        val drop = loose(ctx).filter { s ->
            room(ctx.villager, s.item) > 0 &&
                !ctx.worker.skipped(s.blockPosition(), ctx.now)
        }.minByOrNull { it.distanceToSqr(ctx.villager) } ?: return null
        return WorkService.walk(ctx, drop.blockPosition(), AtLoose)
    }

    /** Item drops around the station that the butcher picks up. */
    private fun loose(ctx: WorkContext): List<ItemEntity> {
        val r = StationArea.of(ctx.level, ctx.station, Profession.BUTCHER)
        // The box spans the station area horizontally and LOOSE_HEIGHT up and down.
        val box = AABB(ctx.station).inflate(r.toDouble(), LOOSE_HEIGHT, r.toDouble())
        return ctx.level.getEntitiesOfClass(ItemEntity::class.java, box) { e ->
            e.isAlive && !e.hasPickUpDelay() && e.item.`is`(VawTags.BUTCHER_PICKUP)
        }
    }

    /** How many of this stack the inventory can still take, keeping one slot free. */
    private fun room(villager: Villager, stack: ItemStack): Int {
        var room = 0
        for (slot in villager.inventory.items) {
            if (ItemStack.isSameItemSameComponents(slot, stack)) room += slot.maxStackSize - slot.count
        }
        // One empty slot is always held back. Example: a same stack at 40/64 and 3 empty slots
        // give 24 + 2 × 64 = 152.
        room += (villager.inventory.items.count { it.isEmpty } - 1)
            .coerceAtLeast(0) * stack.maxStackSize
        return room
    }

    /** Picks up the loose items within reach, as far as there is room. */
    private fun collectLoose(ctx: WorkContext) {
        // Only drops within four blocks of the villager are taken on arrival.
        val around = AABB(ctx.villager.blockPosition()).inflate(4.0)
        for (e in loose(ctx).filter { it.boundingBox.intersects(around) }) {
            val stack = e.item
            // Never takes more than the room computed above. Whatever addItem returns counts as
            // not taken.
            val take = minOf(stack.count, room(ctx.villager, stack))
            if (take == 0) continue
            val rest = ctx.villager.inventory.addItem(stack.copyWithCount(take))
            val taken = take - rest.count
            if (taken == 0) continue
            // Plays the vanilla pickup animation for the amount actually taken.
            ctx.villager.take(e, taken)
            // A partly taken drop keeps the remainder as a new stack. Only a fully taken one is
            // discarded.
            if (taken == stack.count) e.discard() else e.item = stack.copyWithCount(stack.count - taken)
        }
    }

    /** Brings spare seeds back to the shelf. */
    private fun returnSeeds(ctx: WorkContext): Task? {
        if (spareSeeds(ctx).isEmpty()) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtShelfSeeds)
        putSeedsBack(ctx)
        return null
    }

    override fun offShift(ctx: WorkContext) = returnSeeds(ctx)

    /** Carried seeds not needed for feeding that the shelf has room for. */
    private fun spareSeeds(ctx: WorkContext): List<ItemStack> {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return emptyList()
        return ctx.villager.inventory.items.filter { s ->
            !s.isEmpty && s.`is`(VawTags.COMPOSTABLE_SURPLUS) &&
                Cargo.count(ctx.villager, s.item) == 0 &&
                // While working, seeds used as feed stay in hand.
                !(ctx.working && usesSeed(ctx, s)) &&
                // Only when the shelf has a slot that can take them.
                (0 until shelf.containerSize).any { i ->
                    val slot = shelf.getItem(i)
                    slot.isEmpty || (ItemStack.isSameItemSameComponents(slot, s) &&
                        slot.count < shelf.getMaxStackSize(slot))
                }
        }
    }

    /** Whether this seed feeds a species in the herd that is due a feeding. */
    private fun usesSeed(ctx: WorkContext, seed: ItemStack) =
        herd(ctx).any { species ->
            val ref = Herds.feedFor(species)
            ref != null && matches(seed, ref) && toFeed(ctx, census(ctx, species)) != null
        }

    private fun putSeedsBack(ctx: WorkContext) {
        val inv = ctx.villager.inventory
        val items = spareSeeds(ctx).map { it.item }.toSet()
        var moved = false
        for (i in 0 until inv.containerSize) {
            val s = inv.getItem(i)
            if (!s.isEmpty && s.item in items) {
                val rest = ShelfAccess.insert(ctx.level, ctx.shelf, s)
                // The sound and change mark only follow when something actually went onto the
                // shelf.
                if (rest.count != s.count) moved = true
                inv.setItem(i, rest)
            }
        }
        if (moved) { inv.setChanged(); ctx.villager.playWorkSound() }
    }

    /** An adult that can breed and is not marked for culling. */
    private fun ready(animal: Animal) = animal.age == 0 && animal.canFallInLove() && !AnimalMarks.markedForCull(animal)

    private fun feed(ctx: WorkContext, census: Census): Feeding {
        val ref = Herds.feedFor(census.species) ?: return Feeding.Nothing
        val animal = toFeed(ctx, census) ?: return Feeding.Nothing
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) return Feeding.Walk(goTo(ctx, animal, breeding = true))
        // Without feed on the shelf, the next species is tried.
        if (!spendFeed(ctx, ref)) return Feeding.Nothing
        feedOne(ctx, animal)
        return Feeding.Fed
    }

    private fun toFeed(ctx: WorkContext, census: Census): Animal? {
        val ref = Herds.feedFor(census.species) ?: return null
        // Seed on the shelf is one input to whether feeding happens at all.
        val seed = ShelfAccess.snapshot(ctx.level, ctx.shelf)?.takeable(ref, true) ?: 0
        val ready = census.breedable.filter(::ready)
        if (!PopulationLoop.shouldFeed(
                ready.size, census.inLove, seed > 0, ctx.worker.storageBlocked, hasTool(ctx),
                CoreConfig.get(CoreConfig.BREED_ONLY_BUTCHERS)
            )) return null
        return WorkService.nextAnimal(ctx, ready)
    }

    private fun toCull(ctx: WorkContext, census: Census): Animal? {
        if (!PopulationLoop.shouldCull(census.cullable.size, CoreConfig.get(CoreConfig.PER_SPECIES_FLOOR), hasTool(ctx))) return null
        // Animals in love are never culled, so a started breeding is not cut short.
        return WorkService.nextAnimal(ctx, census.cullable.filterNot { it.isInLove })
    }

    private fun feedOne(ctx: WorkContext, animal: Animal) {
        // No player is credited for the love mode.
        animal.setInLove(null)
        ctx.villager.playWorkSound()
        val species = Herds.speciesOf(animal)
        // The census is taken after the feeding, so the award needs this animal plus at least one
        // other in love.
        if (Herds.census(ctx.level, ctx.station, Profession.BUTCHER, species, ctx.now, ctx.villager.uuid).inLove >= 2) {
            VillageAdvancements.award(ctx.level, VillageAdvancement.HERD_INSTINCT, ctx.villager)
        }
    }

    /** The gate search around this station. */
    private fun gates(ctx: WorkContext) = Transport.GateSearch(
        ctx.station, StationArea.of(ctx.level, ctx.station, Profession.BUTCHER)
    )

    private fun startCull(ctx: WorkContext, target: Animal): Task? {
        // The mark is set before the reach check, so it also covers the walk to the animal.
        AnimalMarks.markForCull(target, ctx.villager)
        if (!Butchery.canReach(ctx.level, ctx.villager, target)) return goTo(ctx, target, breeding = false)
        // When no lead can be started, the animal is killed where it stands.
        if (Transport.begin(ctx.villager, target, ctx.now, gates(ctx))) return bringIn(ctx, target)
        slaughter(ctx, target)
        looksAgainSoon(ctx)
        return null
    }

    /** Leads the animal through its gate, if any, and on to the smoker. */
    private fun bringIn(ctx: WorkContext, animal: LivingEntity): Task? {
        // Slipping is checked before failing. Either way the animal is let go.
        if (Transport.slipped(ctx.villager, animal)) return giveUp(ctx, animal)
        if (Transport.failing(ctx.level, ctx.villager, animal, ctx.now)) return giveUp(ctx, animal)
        Transport.gateOf(ctx.villager)?.let { gate ->
            val inGate = ctx.villager.position().distanceTo(Vec3.atBottomCenterOf(gate)) <= AT_GATE
            // Leaving the gate area drops the stall mark, so the stall timer restarts at the next
            // arrival.
            if (!inGate) nearest.remove(ctx.villager.uuid)
            // Waits at the gate unless the stuck animal was just lifted out.
            if (!inGate || !liftIfStuck(ctx, animal, gate, IN_GATE)) {
                return WorkService.waitAt(ctx, gate, ctx.now + STEP_TICKS)
            }
        }
        if (!ctx.atStation) {
            // Walking back to the station resets the arrival and progress tracking, so timers
            // never carry over from an earlier approach.
            arrivals.remove(ctx.villager.uuid)
            closest.remove(ctx.villager.uuid)
            return WorkService.walk(ctx, ctx.station, AtSmokerWithAnimal)
        }
        // At the station the lift threshold is CULL_SETTLE_REACH, so a stalled animal inside it is
        // left to settle instead.
        liftIfStuck(ctx, animal, ctx.station, CULL_SETTLE_REACH)
        return arriveWithAnimal(ctx, animal)
    }

    /** Lets go of the animal: culls it if in reach, else follows it to cull it. */
    private fun giveUp(ctx: WorkContext, animal: LivingEntity): Task? {
        arrivals.remove(ctx.villager.uuid)
        probes.remove(ctx.villager.uuid)
        closest.remove(ctx.villager.uuid)
        nearest.remove(ctx.villager.uuid)
        Transport.release(animal)
        // Out of reach, it is followed as a plain cull target (neither breeding nor lead).
        if (Butchery.canReach(ctx.level, ctx.villager, animal)) { slaughter(ctx, animal); looksAgainSoon(ctx); return null }
        val a = animal as? Animal ?: return null
        return WorkService.follow(ctx, a, AtAnimal(a.uuid, false, false))
    }

    private fun arriveWithAnimal(ctx: WorkContext, animal: LivingEntity): Task? {
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) return null
        val stand = standSquare(ctx, animal)
        // With no free square, the animal is aimed at the station itself.
        val square = cullSquare(ctx, animal, stand) ?: ctx.station
        val block = Vec3(square.x + 0.5, square.y.toDouble(), square.z + 0.5)
        val progress = closest[ctx.villager.uuid]?.takeIf { it.animal == animal.uuid }
        val here = flatTo(ctx.station, animal)
        // Only a gain of at least CULL_PROGRESS resets the timer. From 3.0 the animal has to reach
        // below 2.75, so jitter in place does not count as progress.
        if (progress == null || here < progress.distance - CULL_PROGRESS) {
            closest[ctx.villager.uuid] = Closest(animal.uuid, here, ctx.now)
        }
        // Close to the smoker and no longer getting closer counts as arrived.
        val held = ctx.now - (closest[ctx.villager.uuid]?.since ?: ctx.now)
        val settled = here <= CULL_SETTLE_REACH && held >= CULL_SETTLE_TICKS
        if (!atSmoker(ctx.station, animal) && !settled) {
            arrivals.remove(ctx.villager.uuid)
            // A carried animal is never driven or probed, only waited for.
            if (Transport.carried(animal)) return standAt(ctx, stand, ctx.now + STEP_TICKS)
            val pen = animal as? PathfinderMob ?: return standAt(ctx, stand, ctx.now + STEP_TICKS)
            val probed = probes[ctx.villager.uuid]
            // The walkability probe runs at most once per CULL_PROBE_TICKS per villager. Between
            // probes the animal is only driven.
            if (probed == null || ctx.now - probed >= CULL_PROBE_TICKS) {
                probes[ctx.villager.uuid] = ctx.now
                // The animal cannot reach any square around the station: cull it where it is.
                if (!Transport.canWalkToAny(pen, squaresAround(ctx.station))) {
                    return cull(ctx, animal).also { looksAgainSoon(ctx) }
                }
            }
            Transport.aimAt(ctx.villager, block)
            Transport.driveAfter(pen, ctx.villager)
            return standAt(ctx, stand, ctx.now + STEP_TICKS)
        }
        Transport.aimAtHolder(ctx.villager)
        probes.remove(ctx.villager.uuid)
        // The arrival tick stays fixed while the same animal remains. A different animal starts
        // the cull pause over.
        val armed = arrivals[ctx.villager.uuid]?.takeIf { it.first == animal.uuid }?.second
            ?: ctx.now.also { arrivals[ctx.villager.uuid] = animal.uuid to it }
        // Waits out the cull pause after the animal arrived.
        if (ctx.now < armed + CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS)) {
            return standAt(ctx, stand, armed + CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS))
        }
        return cull(ctx, animal).also { looksAgainSoon(ctx) }
    }

    /** Waits on the stand square if there is one, else at the station. */
    private fun standAt(ctx: WorkContext, stand: BlockPos?, until: Long): Task? =
        if (stand != null) WorkService.waitAt(ctx, stand, until, true) else WorkService.waitAt(ctx, ctx.station, until)

    private fun cull(ctx: WorkContext, animal: LivingEntity): Task? {
        // Every tracker for this villager is dropped before the kill, so the next animal starts
        // clean.
        arrivals.remove(ctx.villager.uuid)
        probes.remove(ctx.villager.uuid)
        closest.remove(ctx.villager.uuid)
        nearest.remove(ctx.villager.uuid)
        Transport.release(animal)
        // Stop the animal before the kill.
        animal.deltaMovement = Vec3.ZERO
        (animal as? Mob)?.navigation?.stop()
        slaughter(ctx, animal)
        return null
    }

    private fun cook(ctx: WorkContext): Task? {
        val smoker = Furnaces.at(ctx.level, ctx.station) ?: return null
        // An empty smoker is refilled only when there is no herd work and nothing to store.
        val fill = Furnaces.empty(smoker) && !tending(ctx) && !storing(ctx) && nextBatch(ctx, smoker) != null
        if (!Furnaces.batchDone(smoker) && !fill) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtSmoker)
        useSmoker(ctx, smoker)
        return null
    }

    private fun useSmoker(ctx: WorkContext, smoker: Container) {
        // A finished batch is taken out first, so the same visit can refill the smoker.
        if (Furnaces.batchDone(smoker)) { give(ctx, Furnaces.takeResult(smoker)); ctx.villager.playWorkSound() }
        if (Furnaces.empty(smoker) && !tending(ctx) && !storing(ctx)) {
            val (raw, count) = nextBatch(ctx, smoker) ?: return
            val batch = takeCarried(ctx, raw.item, count)
            if (batch.isEmpty) return
            smoker.setItem(0, batch)
            smoker.setChanged()
            // What went into the smoker is no longer owed to it.
            splits[ctx.villager.uuid]?.get(raw.item)?.also { it.smoke = (it.smoke - batch.count).coerceAtLeast(0) }
            ctx.villager.playWorkSound()
        }
    }

    /** The first carried stack to smoke, and how many of it the smoker's fuel covers. */
    private fun nextBatch(ctx: WorkContext, smoker: Container): Pair<ItemStack, Int>? {
        for (raw in ctx.villager.inventory.items) {
            if (raw.isEmpty || !Furnaces.cooks(ctx.level, raw, RecipeType.SMOKING)) continue
            val item = raw.item
            // One input slot holds one stack, so the batch is capped at the stack size.
            val frame = (keeps(ctx, item)).coerceAtMost(raw.maxStackSize)
            if (frame <= 0) continue
            val count = Furnaces.fuelledCount(ctx.level, smoker, RecipeType.SMOKING, raw, frame)
            if (count > 0) return raw to count
        }
        return null
    }

    /** Takes up to [count] of the item out of the inventory. */
    private fun takeCarried(ctx: WorkContext, item: Item, count: Int): ItemStack {
        val inv = ctx.villager.inventory
        var taken = ItemStack.EMPTY
        for (i in 0 until inv.containerSize) {
            val s = inv.getItem(i)
            if (s.isEmpty || !s.`is`(item)) continue
            val want = count - taken.count
            if (want <= 0) break
            // split shrinks the slot stack in place. setItem writes it back, even when empty.
            val part = s.split(want)
            if (taken.isEmpty) taken = part else taken.grow(part.count)
            inv.setItem(i, s)
        }
        if (!taken.isEmpty) inv.setChanged()
        return taken
    }

    private fun hasFuel(ctx: WorkContext, stack: ItemStack): Boolean {
        val smoker = Furnaces.at(ctx.level, ctx.station) ?: return false
        return Furnaces.fuelledFor(ctx.level, smoker, RecipeType.SMOKING, stack)
    }

    private fun slaughter(ctx: WorkContext, target: LivingEntity) {
        val tool = Tools.working(ctx.villager)
        // Without a working tool nothing happens, and the cull mark stays.
        if (tool.isEmpty) return
        Tools.swing(ctx.villager)
        // Settle the splits before the drops come in.
        settle(ctx)
        val drops = Butchery.kill(ctx.level, ctx.villager, target, tool)
        // The mark is cleared whether or not anything dropped.
        AnimalMarks.clearCullMark(target)
        if (drops.isEmpty()) return
        ctx.villager.playWorkSound()
        for (drop in drops) give(ctx, drop)
    }

    private fun hasTool(ctx: WorkContext) = matches(Tools.working(ctx.villager), TOOL)

    /** Takes one feed item from the shelf. */
    private fun spendFeed(ctx: WorkContext, feed: ItemRef): Boolean {
        val kept = keptLast()
        return ShelfAccess.take(
            ctx.level, ctx.shelf, 1,
            { s -> kept.any { matches(s, it) } },
            { matches(it, feed) }
        ).isNotEmpty()
    }

    private fun keptLast(): List<ItemRef> = Requirements.forProfession(Profession.BUTCHER)?.keptLast ?: emptyList()

    private fun takeTool(ctx: WorkContext): Task? {
        if (hasTool(ctx)) return null
        // A missing shelf gives null, which is not false, so both a missing shelf and a shelf
        // without the tool return here.
        if (ShelfAccess.at(ctx.level, ctx.shelf)?.items?.none { matches(it, TOOL) } != false) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { matches(it, TOOL) }.firstOrNull()
            ?.let { Tools.setWorking(ctx.villager, it) }
        return null
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Nothing happens on arrival with an animal. The next decision goes through bringIn.
        if (arrival is AtSmokerWithAnimal) return
        if (arrival is AtLoose) { collectLoose(ctx); return }
        if (arrival is AtShelfSeeds) { putSeedsBack(ctx); return }
        if (arrival is AtSmoker) {
            Furnaces.at(ctx.level, ctx.station)?.let { useSmoker(ctx, it) }
            return
        }
        val seeking = arrival as? AtAnimal ?: return
        val animal = ctx.level.getEntity(seeking.animal) as? Animal ?: return
        if (!animal.isAlive) return
        if (!Butchery.canReach(ctx.level, ctx.villager, animal)) {
            // An unreachable cull target loses its mark. Feeding targets carry no mark.
            if (!seeking.breeding) AnimalMarks.clearCullMark(animal)
            return
        }
        if (seeking.breeding) {
            val ref = Herds.feedFor(Herds.speciesOf(animal)) ?: return
            // The feed may be gone by now.
            if (ready(animal) && spendFeed(ctx, ref)) feedOne(ctx, animal)
            return
        }
        // A lead is only tried when asked for. If it cannot start, the animal is killed on the
        // spot.
        if (seeking.lead && Transport.begin(ctx.villager, animal, ctx.now, gates(ctx))) return
        slaughter(ctx, animal)
    }

    /** Follows the animal, to feed it or to cull it. */
    private fun goTo(ctx: WorkContext, animal: Animal, breeding: Boolean): Task? =
        WorkService.follow(
            ctx, animal, AtAnimal(animal.uuid, breeding),
            true,
            CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS)
        )

    private fun give(ctx: WorkContext, stack: ItemStack) {
        val rest = ctx.villager.inventory.addItem(stack)
        // What does not fit is dropped at the villager.
        if (!rest.isEmpty) ctx.villager.spawnAtLocation(ctx.level, rest)
    }

    /** How close this animal has come to the station, and since when. */
    private class Closest(val animal: UUID, val distance: Double, val since: Long)

    /**
     * Lifts the animal out when it has not come closer to [aim] for the cull
     * pause and is still farther than [close]. Returns whether it was lifted.
     */
    private fun liftIfStuck(ctx: WorkContext, animal: LivingEntity, aim: BlockPos, close: Double): Boolean {
        if (Transport.carried(animal)) return false
        val distance = flatTo(aim, animal)
        val mark = nearest[ctx.villager.uuid]?.takeIf { it.animal == animal.uuid && it.aim == aim }
        /**
         * A new animal, a new aim or a real gain resets the mark and never lifts. Lifting needs a
         * full cull pause without progress.
         */
        if (mark == null || distance < mark.distance - CULL_PROGRESS) {
            nearest[ctx.villager.uuid] = Nearest(animal.uuid, aim, distance, ctx.now)
            return false
        }
        /**
         * Inside the given distance the animal is never lifted, however long it has stalled.
         */
        if (distance <= close) return false
        if (ctx.now - mark.since < CoreConfig.get(CoreConfig.CULL_PAUSE_TICKS)) return false
        if (!Transport.liftOut(ctx.level, ctx.villager, animal)) return false
        nearest.remove(ctx.villager.uuid)
        return true
    }

    private fun flatTo(station: BlockPos, animal: LivingEntity): Double {
        val dx = animal.x - (station.x + 0.5)
        val dz = animal.z - (station.z + 0.5)
        return kotlin.math.sqrt(dx * dx + dz * dz)
    }

    private fun looksAgainSoon(ctx: WorkContext) {
        // Brings the next decision forward to LOOK_AGAIN_TICKS from now.
        ctx.worker.nextDecision = ctx.now + LOOK_AGAIN_TICKS
    }

    /** Solid ground below, room for the body above. */
    private fun standable(level: ServerLevel, pos: BlockPos): Boolean {
        // Air below means no footing. Both the square and the one above need an empty collision
        // shape.
        if (level.getBlockState(pos.below()).isAir) return false
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty &&
            level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty
    }

    /** How close this animal has come to an aim point, and since when. */
    private class Nearest(val animal: UUID, val aim: BlockPos, val distance: Double, val since: Long)

    /** One item's division between the smoker and raw, with running totals. */
    private class Split(var smoke: Int, var raw: Int) {
        /**
         * counted and smokedEver only ever grow. smoke and raw shrink as items leave or go into
         * the smoker.
         */
        var counted = 0
        var smokedEver = 0
    }

    /** The outcome of trying to feed a species. */
    private sealed interface Feeding {
        data class Walk(val task: Task?) : Feeding
        data object Fed : Feeding
        data object Nothing : Feeding
    }
}
