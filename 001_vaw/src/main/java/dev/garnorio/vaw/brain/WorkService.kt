/*
 * Runs the work loop for each bound villager, one call to onServerAiStep per AI step. A Worker
 * kept per villager UUID holds the current Task, the shift flag, the progress clocks, the skip
 * lists and the cached fishing spot between ticks. An idle worker asks decide for a task. Trips
 * for carried items (the own shelf, customer orders, station orders, pantries, wearers, storage)
 * come first, then trading, shelf fuel, pantry making and the job's own work. Walk, Follow, Wait
 * and Fish tasks move the villager each tick, and on arrival arrive hands off to delivery,
 * deposit, pantry, restock or the job. clear resets this object's map together with the other
 * shared registries.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.advancement.Moments
import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.api.FishingLine
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.attach.FishingLines
import dev.garnorio.vaw.attach.HeldItems
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.animal.AnimalPick
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.deposit.DepositResolver
import dev.garnorio.vaw.logic.deposit.DepositTarget
import dev.garnorio.vaw.logic.deposit.PantryRoom
import dev.garnorio.vaw.logic.deposit.StationStorage
import dev.garnorio.vaw.logic.deposit.StorageCandidate
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.order.Dispatch
import dev.garnorio.vaw.logic.order.Order
import dev.garnorio.vaw.logic.order.OrderView
import dev.garnorio.vaw.logic.order.StationOrders
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.requirement.RequirementStatus
import dev.garnorio.vaw.logic.tool.HeldTool
import dev.garnorio.vaw.logic.tool.WorkingTool
import dev.garnorio.vaw.logic.work.WorkPace
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.AnimalMarks
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.EnchantedBooks
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.Meetings
import dev.garnorio.vaw.world.SettledLight
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.Standing
import dev.garnorio.vaw.world.StationArea
import dev.garnorio.vaw.world.Transport
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.isKind
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.matches
import dev.garnorio.vaw.world.toBlockPos
import dev.garnorio.vaw.world.toPos

import java.util.HashMap
import java.util.UUID

import kotlin.math.sqrt

import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.EnchantmentHelper

/**
 * Runs the work of each bound villager: deciding a task, walking to it, making things,
 * delivering them and putting away what is left. What a profession does is its [Job]'s.
 */
object WorkService {

    /** How close counts as close enough to operate a station. */
    const val STATION_REACH = 2.5

    /** How close counts as close enough to hand an item to a shelf. */
    const val SHELF_REACH = 3.0

    /** How close counts as close enough to work the water. */
    const val FISHING_REACH = 1.5

    /** How close counts as standing on a spot. */
    const val STANDING_REACH = 1.75

    /** How often an idle villager with a station decides again. */
    private const val DECISION_TICKS = 20L

    /** How long after the shift ends the job may still hand out its own trips. */
    private const val OFF_SHIFT_TICKS = 600L

    /** Walking speed. */
    private const val WALK_SPEED = 0.5f

    /** Speed while holding still. */
    private const val LEADING_WALK_SPEED = 0.0f

    /** How much closer a walker has to get to count as making progress. */
    private const val WALK_PROGRESS = 1.0

    /** Two positions this close are the same spot, for the stand-still checks. */
    private const val STANDING_STILL = 0.5

    /** How long a container that could not be used is skipped. */
    private const val FULL_RETRY_TICKS = 200L

    /** How long a found fishing spot is trusted before looking again. */
    private const val FISHING_SPOT_RECHECK_TICKS = 200L

    /** Overrides what a cast catches, for tests. */
    @Volatile
    var catchForTesting: (() -> ItemStack)? = null

    /**
     * Per-villager work state that lives across ticks. An entry is created lazily by
     * onServerAiStep or statusFor, and removed by forget or when the villager stops having a
     * profession, job, binding or job site.
     */
    private val workers = HashMap<UUID, Worker>()

    /**
     * The order matters here. The shift is updated before any decision, so decide sees the current
     * working flag. The task is advanced before the held item and the fishing line are shown, so
     * both reflect the task as it stands at the end of the tick.
     */
    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val profession = BindingService.professionOf(villager)
        val job = Jobs.of(profession)
        val binding = BindingService.current(villager) as? Binding.Bound
        val station = BindingService.jobSite(villager, level)
        // Without all four pieces there is no work to do, so every trace of it is undone. The
        // worker is dropped (erasing its walk target if it was moving), any meeting ends, a tool
        // that should be stowed is stowed, and the hands and the fishing line are cleared.
        if (profession == null || job == null || binding == null || station == null) {
            workers.remove(villager.uuid)?.let { stopWalking(villager, it) }
            Meetings.end(villager)
            stowWithoutJob(villager)
            HeldItems.show(villager, ItemStack.EMPTY)
            FishingLines.show(villager, null)
            return
        }

        // The WorkContext captures gameTime once, so every handler in this tick compares against
        // the same now.
        val worker = workers.getOrPut(villager.uuid) { Worker() }
        val ctx = WorkContext(villager, level, profession, job, station, binding, worker, level.gameTime)

        updateShift(ctx)

        // Walk and Wait skip this because they set their own walk target every tick from the same
        // transport pace, which would overwrite the hold.
        if (worker.task !is Task.Walk && worker.task !is Task.Wait) holdForAnimal(ctx)

        val busy = worker.task

        when (busy) {
            // An idle villager decides at most once per DECISION_TICKS (20 ticks). The arrival and
            // give-up paths set nextDecision to now, so after a finished task the decision comes
            // on the very next tick. No decision happens in the same tick, because busy was not
            // null.
            null -> if (ctx.now >= worker.nextDecision) {
                worker.nextDecision = ctx.now + DECISION_TICKS
                worker.task = decide(ctx)
                // A new trip starts its progress clock now
                if (worker.task is Task.Walk || worker.task is Task.Follow) {
                    // Resetting the closest distance to the maximum makes the first measured
                    // distance count as progress. The no-progress timeout then starts from now and
                    // not from an older trip.
                    worker.walkClosest = Double.MAX_VALUE
                    worker.walkProgressAt = ctx.now
                }
            }
            is Task.Walk -> continueWalk(ctx, busy)
            is Task.Make -> if (ctx.now >= busy.until) finishMaking(ctx, busy)
            is Task.Fish -> continueFishing(ctx, busy)
            is Task.Follow -> continueFollow(ctx, busy)
            is Task.Wait -> continueWait(ctx, busy)
        }

        // A meeting lasts only as long as the follow that asked for it
        val follow = worker.task as? Task.Follow
        // Runs every tick, so a meeting started by Meetings.steer ends as soon as the task is
        // anything other than a follow with meet set.
        if (follow == null || !follow.meet) Meetings.end(villager)

        // Rest is owed only while on shift, and accrues based on whether a task is currently held.
        // takesOn later compares it with the break length.
        if (worker.working) {
            worker.restOwed = WorkPace.owedAfterTick(worker.restOwed, worker.pace, worker.task != null)
        }

        // Whatever the villager is carrying to its destination shows in its hand, and the hand
        // shows empty otherwise.
        HeldItems.show(villager, delivering(villager, worker.task))
        val fishing = worker.task as? Task.Fish
        val casting = fishing?.let { FishingLine(it.spot.water, it.nextCatch) }
        // The cast is started only when FishingLines.show returns true for this FishingLine. Tasks
        // other than Fish pass null.
        if (FishingLines.show(villager, casting)) Fisherman.cast(ctx)
    }

    /** What the villager shows in hand while carrying something to where it is headed. */
    private fun delivering(villager: Villager, task: Task?): ItemStack {
        // Only the arrival of a Walk or a Follow carries anything; any other task shows an empty
        // hand.
        val walking = (task as? Task.Walk)?.arrival ?: (task as? Task.Follow)?.arrival
        // The four kind-based arrivals return the first inventory stack of that kind straight
        // away. DeliverOne and Restock instead pick a value, the first bought key for a restock,
        // that is then matched with `is` against the inventory below.
        val item = when (walking) {
            is Arrival.Deliver -> return villager.inventory.items.firstOrNull { it.isKind(walking.item) } ?: ItemStack.EMPTY
            is Arrival.Pantry -> return villager.inventory.items.firstOrNull { it.isKind(walking.item) } ?: ItemStack.EMPTY
            is IntoStation -> return villager.inventory.items.firstOrNull { it.isKind(walking.item) } ?: ItemStack.EMPTY
            is Arrival.Wear -> return villager.inventory.items.firstOrNull { it.isKind(walking.item) } ?: ItemStack.EMPTY
            is Arrival.DeliverOne -> walking.item
            is Arrival.Restock -> walking.bought.keys.firstOrNull() ?: return ItemStack.EMPTY
            else -> return ItemStack.EMPTY
        }
        return villager.inventory.items.firstOrNull { it.`is`(item) } ?: ItemStack.EMPTY
    }

    /** What the villager's station is short of, for the interview. */
    fun statusFor(villager: Villager, level: ServerLevel, binding: Binding): StationStatus {
        val bound = binding as? Binding.Bound ?: return StationStatus()
        val profession = BindingService.professionOf(villager)
        val job = Jobs.of(profession) ?: return StationStatus()
        val station = BindingService.jobSite(villager, level) ?: return StationStatus()
        val worker = workers.getOrPut(villager.uuid) { Worker() }
        // Requirements are checked against a shelf snapshot that counts the tools in hand and the
        // tools the job carries. A profession without requirements, or a shelf that cannot be
        // read, counts as Satisfied.
        val missing = Requirements.forProfession(profession!!)
            ?.let { requirements ->
                ShelfAccess.snapshot(level, bound.shelf.toBlockPos(), heldTools(job, villager))
                    ?.let { RequirementEvaluator.evaluate(requirements, it) }
            }
            ?: RequirementStatus.Satisfied
        // Water is reported missing only for jobs that need it. The lookup goes through the cache,
        // so it can be up to FISHING_SPOT_RECHECK_TICKS old.
        val noWater = job.needsWater() && fishingSpot(level, station, worker, level.gameTime) == null
        return StationStatus(noWater, missing, worker.storageBlocked, job.wants(villager, level))
    }

    /** The tools in hand plus the ones the job carries. */
    private fun heldTools(job: Job, villager: Villager): List<ItemStack> =
        Tools.held(villager) + job.carriedTools(villager)

    /** Drops the tools the job carries in the inventory. */
    fun dropCarriedTools(villager: Villager, level: ServerLevel) {
        val job = Jobs.of(BindingService.professionOf(villager)) ?: return
        for (tool in job.carriedTools(villager)) {
            villager.spawnAtLocation(level, tool.split(tool.count))
        }
        villager.inventory.setChanged()
    }

    /** Whether [villager] has a task or an end-of-shift trip still to make. */
    fun has(villager: Villager): Boolean {
        val worker = workers[villager.uuid] ?: return false
        return worker.task != null || worker.shiftTripPending
    }

    /** Whether [villager] or the villager it is talking to is busy with work. */
    fun keepsFromTrade(villager: Villager): Boolean {
        val other = villager.brain.getMemory(MemoryModuleType.INTERACTION_TARGET).orElse(null) as? Villager
        return has(villager) || other != null && has(other)
    }

    /** Empties the villager's hands and restarts its walk progress clock. */
    fun yieldTo(villager: Villager, level: ServerLevel) {
        HeldItems.show(villager, ItemStack.EMPTY)
        val worker = workers[villager.uuid] ?: return
        worker.walkClosest = Double.MAX_VALUE
        worker.walkProgressAt = level.gameTime
    }

    /** Drop all state for a villager. */
    fun forget(villager: Villager) {
        workers.remove(villager.uuid)
        Meetings.forget(villager.uuid)
        (villager.level() as? ServerLevel)?.let { Butcher.forget(it, villager) }
        SettledLight.forget(villager.uuid)
    }

    /** The villager's work state as text. */
    fun describe(villager: Villager): String {
        val worker = workers[villager.uuid] ?: return "no work state"
        return "task=${worker.task} working=${worker.working} storageBlocked=${worker.storageBlocked} " +
            "shiftTrip=${worker.shiftTripPending} plan=${worker.plan} skipped=${worker.skipUntil.keys} " +
            "givenUp=${worker.givenUp.off(villager.level().gameTime)}"
    }

    /** Drop cross-villager state. */
    fun clear() {
        workers.clear()
        Stations.clear()
        StationSupply.clear()
        Farmer.clear()
        Armorer.clear()
        Butcher.clear()
        Butchery.clear()
        Transport.clear()
        Meetings.clear()
        Herds.clear()
        AnimalMarks.clear()
        ContainerUse.clear()
        SettledLight.clear()
    }

    // Shift

    private fun updateShift(ctx: WorkContext) {
        val working = ErrorIcon.isWorking(ctx.villager)
        if (working == ctx.worker.working) return
        ctx.worker.working = working

        if (working) {
            if (ctx.job.unstowsAtShiftStart()) Tools.unstow(ctx.villager)
        } else {
            // At the end of a shift the job runs its own end step and may stow its tool. The
            // pending trip and its start time let decide hand out pocket-emptying trips
            // afterwards.
            ctx.job.endShift(ctx)
            if (ctx.job.stowsAtShiftEnd()) Tools.stow(ctx.villager)
            ctx.worker.shiftTripPending = true
            ctx.worker.shiftEndedAt = ctx.now
            // A walk already under way is kept so the trip in progress can finish. Any other task
            // is dropped, with the walk target it set.
            if (ctx.worker.task !is Task.Walk) stopWalking(ctx.villager, ctx.worker)
        }
    }

    // Decisions

    /** Pick the task now. Null when there is nothing to do. */
    private fun decide(ctx: WorkContext): Task? {
        // Off shift, the job's own offShift trips are offered only within OFF_SHIFT_TICKS of the
        // shift end. For example, with a shift ending at tick 1000 they are asked for at 1500 but
        // not at 1600. After that, carried items are served as end-of-shift trips. The pending
        // flag clears only once no trip is left, so trips keep coming while there is something to
        // carry.
        if (!ctx.worker.working) {
            // One trip after the shift ends to empty the pockets
            if (!ctx.worker.shiftTripPending) return null
            if (ctx.now - ctx.worker.shiftEndedAt < OFF_SHIFT_TICKS) {
                ctx.job.offShift(ctx)?.let { return it }
            }
            Tools.stow(ctx.villager)
            val trip = serveCarried(ctx, endOfShift = true)
            if (trip == null) ctx.worker.shiftTripPending = false
            return trip
        }
        // Before anything else on shift, a tool the job cannot use is moved out of the hand.
        putDownWrongTool(ctx)
        // While the transport holds an animal and a slot is free, the job decides at once. This
        // comes before carried-item trips and the pace check.
        if (Transport.held(ctx.level, ctx.villager) != null && hasFreeSlot(ctx.villager)) return ctx.job.decide(ctx)
        serveCarried(ctx, endOfShift = false)?.let { return it }
        // Once storage is blocked, only carried-item trips are offered. No trading or new work
        // starts until a deposit or an empty inventory clears the flag.
        if (ctx.worker.storageBlocked) return null
        Trading.decide(ctx)?.let { return it }
        ShelfFuel.decide(ctx)?.let { return it }
        // Only making things goes through the pace check. The delivery, trading and fuel trips
        // above are always taken.
        val work = PantryMaking.decide(ctx) ?: ctx.job.decide(ctx)
        if (work != null && takesOn(ctx)) return work
        return null
    }

    /** Whether the villager takes on the next piece of work or takes a break — see [WorkPace]. */
    private fun takesOn(ctx: WorkContext): Boolean {
        if (Transport.held(ctx.level, ctx.villager) != null) return true
        val pace = productivityOf(ctx.villager, ctx.profession)
        ctx.worker.pace = pace
        // Work is taken on only if the pace lets it and the rest owed has not reached a due break;
        // otherwise the villager pauses.
        if (WorkPace.takesOnWork(pace) && !WorkPace.breakDue(ctx.worker.restOwed, CoreConfig.get(CoreConfig.BREAK_TICKS))) return true
        return takeABreak(ctx)
    }

    /**
     * Delays the next decision by one full break length and refuses the work.
     */
    private fun takeABreak(ctx: WorkContext): Boolean {
        ctx.worker.nextDecision = ctx.now + CoreConfig.get(CoreConfig.BREAK_TICKS).toLong()
        return false
    }

    /** The configured productivity, adjusted by the API provider, kept within 0..1. */
    private fun productivityOf(villager: Villager, profession: Profession): Double {
        val base = CoreConfig.get(CoreConfig.PRODUCTIVITY_OVERRIDES)[profession.id]
            ?: CoreConfig.get(CoreConfig.PRODUCTIVITY)
        return (VawApi.productivityProvider?.productivity(villager, base) ?: base).coerceIn(0.0, 1.0)
    }

    // Tools

    private fun stowWithoutJob(villager: Villager) {
        val tool = Tools.working(villager)
        if (tool.isEmpty) return
        if (WorkingTool.next(tool.item.id, null, McItemCatalog) == HeldTool.STOW) Tools.stow(villager)
    }

    /**
     * Any result other than KEEP moves the tool into the first empty inventory slot. With no empty
     * slot the tool stays in hand and the check repeats at the next decision.
     */
    private fun putDownWrongTool(ctx: WorkContext) {
        val tool = Tools.working(ctx.villager)
        if (tool.isEmpty) return
        val effect = WorkingTool.next(tool.item.id, ctx.job.tools(), McItemCatalog)
        if (effect == HeldTool.KEEP) return
        // Into the inventory, if there is a free slot
        val inventory = ctx.villager.inventory
        val spot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).isEmpty } ?: return
        inventory.setItem(spot, tool.copy())
        Tools.setWorking(ctx.villager, ItemStack.EMPTY)
    }

    // Carried items

    /**
     * A trip for what the villager carries: its own shelf and other orders first, then
     * pantries, then wearers, then storage.
     */
    private fun serveCarried(ctx: WorkContext, endOfShift: Boolean): Task? {
        val inventory = ctx.villager.inventory

        val carriedKinds = inventory.items
            .filterNot { it.isEmpty || ctx.job.reserves(ctx, it) }
            .distinctBy { it.kind }
        for (stack in carriedKinds) {
            val item = stack.item
            val kind = stack.kind
            // carrying is what may leave the inventory. For example, with 20 carried, 4 kept for
            // the job's orders and 6 kept back by the provider, 16 may go on shift and 10 at the
            // end of the shift.
            val carrying = countKind(inventory, kind) -
                ctx.job.keepsFromOrders(ctx, item) - (if (endOfShift) keptBack(ctx.villager, item) else 0)
            if (carrying <= 0) continue
            // A kind that the job sends to pantries first is skipped while any pantry in range has
            // room, so pantryTrip takes it below.
            if (ctx.job.pantryFirst(ctx, stack) && pantriesFor(ctx).any { pantryRoom(ctx.level, it, stack) > 0 }) continue
            // The villager's own shelf is served before other customers, with at most what the
            // shelf asks for.
            ownOrder(ctx, kind)?.let {
                return walk(ctx, ctx.shelf, Arrival.Deliver(ctx.shelf, null, kind, minOf(carrying, it.count)))
            }
            val full = pocketsFull(ctx)
            val bottle = stack.`is`(VawTags.BOTTLES)
            // A bottle order is treated as having a minimum of one, so even a single bottle can be
            // set out.
            val order = ordersFor(ctx, kind).firstOrNull {
                Dispatch.setsOut(if (bottle) it.copy(minOrder = 1) else it, carrying, full, endOfShift)
            }
            if (order != null) return deliver(ctx, order, kind, minOf(carrying, order.count))
            // Station orders are considered only when no customer order sets out for this kind.
            val stationOrder = StationSupply.ordersFor(ctx, stack).firstOrNull { StationOrders.setsOut(it, carrying) }
            if (stationOrder != null) return StationSupply.deliver(ctx, stationOrder, carrying)
        }

        // Pantries come before wearers. Wear trips are not made at the end of a shift, so
        // off-shift pockets go straight on to pantries and storage.
        pantryTrip(ctx, endOfShift)?.let { return it }

        if (!endOfShift) wearTrip(ctx)?.let { return it }

        // With nothing to store there is nothing blocking storage, so the flag is cleared.
        val pieces = depositable(ctx)
        if (pieces.isEmpty()) {
            ctx.worker.storageBlocked = false
            return null
        }

        val storage = stationStorage(ctx, pieces)
        // The station counts as full when no own chest has room and its container either does not
        // exist (null) or has no room (false).
        if (storage.chestsWithRoom.isEmpty() && storage.containerHasRoom != true) {
            // Nothing at the station has room: walk elsewhere only when the trip is needed
            val full = pocketsFull(ctx)
            // A piece with a storage share is one the job pays out, which justifies walking to
            // storage elsewhere.
            val paysAlready = pieces.any { ctx.job.storageShare(ctx, it) != null }
            // A trip to distant storage is made only when the pockets are full, the shift has
            // ended, or a storage share is owed; otherwise the villager keeps carrying and is not
            // blocked.
            if (!full && !endOfShift && !paysAlready) {
                ctx.worker.storageBlocked = false
                return null
            }
            val target = storageTarget(ctx, storage, pieces) as? DepositTarget.Storage
            if (target == null) {
                // Being blocked is recorded only when the pockets are full. decide then stops
                // taking on trading and work until this clears.
                ctx.worker.storageBlocked = full
                return null
            }
            val chest = target.pos.toBlockPos()
            return walk(ctx, chest, Arrival.Deposit(chest))
        }
        // Some station chest or container has room, so the villager walks to its station and
        // DepositAtStation fills them all.
        return walk(ctx, ctx.station, Arrival.DepositAtStation)
    }

    /** Where in range to carry [depositable] when the station itself has no room. */
    private fun storageTarget(ctx: WorkContext, storage: StationStorage, depositable: List<ItemStack>): DepositTarget {
        val radius = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
        val candidates = Stations.storage(ctx.level, ctx.station, radius, ctx.now).map { pos ->
            StorageCandidate(
                pos.toPos(),
                sqrt(pos.distSqr(ctx.station)),
                Containers.at(ctx.level, pos)?.let { roomFor(it, depositable) } ?: false,
                ctx.worker.skipped(pos, ctx.now),
            )
        }
        return DepositResolver.walkTarget(storage, candidates, radius)
    }

    /** Whether [stacks] could be put away at the station or somewhere in range. */
    internal fun canStore(ctx: WorkContext, stacks: List<ItemStack>): Boolean {
        if (stacks.isEmpty()) return false
        val storage = stationStorage(ctx, stacks)
        return storage.chestsWithRoom.isNotEmpty() ||
            storage.containerHasRoom == true ||
            storageTarget(ctx, storage, stacks) is DepositTarget.Storage
    }

    // Shared mechanics

    /** The orders for [item] from customer shelves in range that are not skipped. */
    @AddOnApi
    fun ordersFor(ctx: WorkContext, item: Item): List<Order> = ordersFor(ctx, ItemKind(item.id))

    /**
     * Customer shelves in DEPOSIT_RANGE that have been skipped after a failed access are left out.
     * OrderView then builds the orders for this kind, with this villager's profession as supplier.
     */
    @AddOnApi
    fun ordersFor(ctx: WorkContext, kind: ItemKind): List<Order> {
        val customers = Stations.customers(ctx.level, ctx.station, kind, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), ctx.now)
            .filterNot { ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }
        return OrderView.ordersFor(kind, customers, McItemCatalog, supplier = ctx.profession)
    }

    /** The order the villager's own shelf has for [kind]. */
    private fun ownOrder(ctx: WorkContext, kind: ItemKind): Order? {
        // Without requirements for the profession or a readable shelf, the own shelf places no
        // order.
        val requirements = Requirements.forProfession(ctx.profession) ?: return null
        val contents = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        // The villager's own station and shelf are shaped as a customer, including brewing stand
        // intake and the restock limits. The same OrderView logic then applies to it as to other
        // shelves.
        val own = CustomerShelf(
            ctx.station.toPos(), ctx.binding.shelf, ctx.profession, contents, requirements,
            BrewingStands.intake(ctx.level, ctx.station, requirements, contents),
            CoreConfig.restockLimits(),
        )
        return OrderView.orderFor(own, kind, McItemCatalog, ctx.profession)
    }

    /** Carry up to [count] of [item] to the shelf of the order's customer. */
    @AddOnApi
    fun deliver(ctx: WorkContext, order: Order, item: Item, count: Int): Task = deliver(ctx, order, ItemKind(item.id), count)

    /**
     * The trip ends at the customer's shelf. The Deliver arrival keeps the customer, so deliverNow
     * can re-read that shelf's order on arrival.
     */
    @AddOnApi
    fun deliver(ctx: WorkContext, order: Order, kind: ItemKind, count: Int): Task {
        val target = order.customer.shelf.toBlockPos()
        return walk(ctx, target, Arrival.Deliver(target, order.customer, kind, count))
    }

    /** How many of [kind] the inventory holds. */
    @AddOnApi
    fun countKind(inventory: SimpleContainer, kind: ItemKind): Int =
        inventory.items.sumOf { if (it.isKind(kind)) it.count else 0 }

    /** Start making [result] at the station, or walk there first. Null when there is no room for it. */
    @AddOnApi
    fun make(ctx: WorkContext, result: ItemStack, asTool: Boolean, consume: () -> Boolean): Task? {
        // Away from the station this returns a walk. Arrival.Station does nothing but reset
        // nextDecision, so the next decision calls make again, now at the station.
        if (!ctx.atStation) return walk(ctx, ctx.station, Arrival.Station)
        // A result meant as a tool skips the inventory check because finishMaking puts it into the
        // working tool slot when that is empty.
        if (!asTool && !ctx.villager.inventory.canAddItem(result)) return null
        ctx.villager.playWorkSound()
        // Nothing is consumed yet: consume runs only when the make finishes, WORK_DURATION_TICKS
        // later.
        return Task.Make(
            until = ctx.now + CoreConfig.get(CoreConfig.WORK_DURATION_TICKS).toLong(),
            result = result,
            asTool = asTool,
            consume = consume,
        )
    }

    /**
     * startedAt records the deciding tick, which becomes ctx.decidedAt on arrival.
     */
    @AddOnApi
    fun walk(ctx: WorkContext, target: BlockPos, arrival: Arrival): Task = Task.Walk(target, arrival, ctx.now)

    /** Stand at [at] until [until]. */
    @AddOnApi
    fun waitAt(ctx: WorkContext, at: BlockPos, until: Long, exact: Boolean = false): Task {
        // Waiting counts as progress, so the clock restarts here and continueWait keeps refreshing
        // it.
        ctx.worker.walkClosest = Double.MAX_VALUE
        ctx.worker.walkProgressAt = ctx.now
        return Task.Wait(until, at, exact)
    }

    /** Keeps the villager in place while the transport has it waiting. */
    private fun holdForAnimal(ctx: WorkContext) {
        // While the transport says WAIT, the villager's own block becomes its walk target at zero
        // speed, which holds it in place.
        if (Transport.pace(ctx.level, ctx.villager, ctx.now) != Transport.Pace.WAIT) return
        walkTarget(ctx.villager, ctx.villager.blockPosition(), LEADING_WALK_SPEED, 0)
    }

    /** Sets the walk target unless the same one is already set. */
    private fun walkTarget(villager: Villager, at: BlockPos, speed: Float, closeEnough: Int) {
        // Setting the same target again each tick would restart pathing, so the memory is only
        // written when the position, speed or distance changes.
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        if (current != null && current.target.currentBlockPosition() == at &&
            current.speedModifier == speed && current.closeEnoughDist == closeEnough
        ) return
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(at, speed, closeEnough))
        // An active path is kept but takes the new speed at once, for example dropping to 0.0 when
        // the transport says WAIT.
        if (!villager.navigation.isDone) villager.navigation.setSpeedModifier(speed.toDouble())
    }

    /**
     * Waiting ends when the deadline passes or the transport gives up, and the next tick decides
     * again.
     */
    private fun continueWait(ctx: WorkContext, task: Task.Wait) {
        val pace = Transport.pace(ctx.level, ctx.villager, ctx.now)
        if (pace == Transport.Pace.GIVE_UP || ctx.now >= task.until) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }
        // waiting is not being stuck
        ctx.worker.walkProgressAt = ctx.now
        // Under a WAIT pace the villager holds still even when it has drifted off the spot.
        hold(ctx, task.at, standStill = pace == Transport.Pace.WAIT, exact = task.exact)
    }

    /** Stay at [at], stepping back onto it when the villager has drifted off. */
    private fun hold(ctx: WorkContext, at: BlockPos, standStill: Boolean = false, exact: Boolean = false) {
        // An exact wait requires the very block; otherwise within STANDING_REACH (1.75) of the
        // block centre counts as standing there. Off the spot, the villager walks back at
        // WALK_SPEED.
        val standing = if (exact) ctx.villager.blockPosition() == at else near(ctx.villager, at, STANDING_REACH)
        val speed = if (!standStill && !standing) WALK_SPEED else LEADING_WALK_SPEED
        walkTarget(ctx.villager, at, speed, if (exact) 0 else 1)
    }

    /** Follow [animal] and do [arrival] once it is within reach. */
    @AddOnApi
    fun follow(ctx: WorkContext, animal: LivingEntity, arrival: Arrival, meet: Boolean = false, patience: Int? = null): Task {
        // The target is kept by UUID, so continueFollow looks the entity up each tick and ends the
        // follow once it is gone or dead.
        return Task.Follow(animal.uuid, arrival, ctx.now, meet, patience)
    }

    /** The next reachable candidate the villager has not given up on. */
    @AddOnApi
    fun <T : LivingEntity> nextAnimal(ctx: WorkContext, candidates: List<T>): T? =
        AnimalPick.next(
            candidates,
            { Butchery.canReach(ctx.level, ctx.villager, it) },
            { ctx.worker.gaveUpOn(it, ctx.now) },
        )

    /** Where to fish from [station], looked up again once the last lookup is stale. */
    internal fun fishingSpot(level: ServerLevel, station: BlockPos, worker: Worker, now: Long): FishingSpot? {
        // A lookup, including one that found nothing, is reused for FISHING_SPOT_RECHECK_TICKS.
        // For example, a check at tick 1000 is reused through tick 1199 and redone at tick 1200.
        val checkedAt = worker.fishingSpotCheckedAt
        if (checkedAt == null || now - checkedAt >= FISHING_SPOT_RECHECK_TICKS) {
            worker.fishingSpot = Stations.fishingSpot(level, station, StationArea.of(level, station, Profession.FISHERMAN))
            worker.fishingSpotCheckedAt = now
        }
        return worker.fishingSpot
    }

    // Movement

    /** How close to stand to complete an arrival. */
    private fun reachFor(arrival: Arrival): Double = when (arrival) {
        is Arrival.Fishing -> FISHING_REACH
        is Arrival.AddOn -> arrival.reach
        // Station work, including the smoker arrival with an animal, needs 2.5. Add-on arrivals
        // bring their own reach, and everything else, such as shelves, chests and pantries, uses
        // 3.0.
        Arrival.Station, AtSmokerWithAnimal -> STATION_REACH
        else -> SHELF_REACH
    }

    /**
     * The distance is measured to the centre of the target block and must be strictly less than
     * the reach.
     */
    @AddOnApi
    fun near(villager: Villager, target: BlockPos, reach: Double): Boolean = target.closerToCenterThan(villager.position(), reach)

    /**
     * True when any inventory slot is empty, whatever the job needs.
     */
    @AddOnApi
    fun hasFreeSlot(villager: Villager): Boolean = villager.inventory.items.any { it.isEmpty }

    /** Fewer empty slots than the job wants free. */
    private fun pocketsFull(ctx: WorkContext): Boolean =
        ctx.villager.inventory.items.count { it.isEmpty } < ctx.job.freeSlotsNeeded(ctx)

    /** True when a work destination is currently skipped after a failed access attempt. */
    @AddOnApi
    fun skipped(ctx: WorkContext, pos: BlockPos): Boolean = ctx.worker.skipped(pos, ctx.now)

    /**
     * Each tick this either arrives, gives up, times out, or sets the next walk target.
     */
    private fun continueWalk(ctx: WorkContext, task: Task.Walk) {
        if (near(ctx.villager, task.target, reachFor(task.arrival))) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            // Arrival handlers see the tick the trip was decided, not the tick of arrival, so
            // anything seeded from decidedAt stays the same for the whole trip.
            ctx.decidedAt = task.startedAt
            arrive(ctx, task.arrival)
            return
        }

        val pace = Transport.pace(ctx.level, ctx.villager, ctx.now)
        if (pace == Transport.Pace.GIVE_UP) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }

        // Progress needs a new best distance at least WALK_PROGRESS closer. With a best of 10.0,
        // reaching 9.3 does not count, while 8.9 does and restarts the clock.
        val distance = sqrt(task.target.distToCenterSqr(ctx.villager.position()))
        if (distance < ctx.worker.walkClosest - WALK_PROGRESS) {
            ctx.worker.walkClosest = distance
            ctx.worker.walkProgressAt = ctx.now
        }
        // a villager whose transport holds something is not stuck
        if (Transport.held(ctx.level, ctx.villager) != null) ctx.worker.walkProgressAt = ctx.now

        // After UNREACHABLE_TIMEOUT_TICKS without progress, the target block is skipped for
        // UNREACHABLE_COOLDOWN_TICKS, so decisions pass it over until then.
        if (ctx.now - ctx.worker.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            // no progress for too long: skip this target for a while
            ctx.worker.skipUntil[task.target] = ctx.now + CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS).toLong()
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }

        val speed = if (pace == Transport.Pace.WAIT) LEADING_WALK_SPEED else WALK_SPEED
        val reach = reachFor(task.arrival)
        // The stand radius is reach minus one, truncated and clamped to 1..3. A station (2.5)
        // gives 1, a shelf (3.0) gives 2 and fishing (1.5) is raised to 1.
        val stand = Standing.aim(ctx.level, task.target, ctx.villager, (reach - 1).toInt().coerceIn(1, 3), reach - 1)
        // When aiming at the target block itself, stopping one block short is enough; a chosen
        // standing spot must be reached exactly.
        walkTarget(ctx.villager, stand, speed, if (stand == task.target) 1 else 0)
    }

    /** Ends the current task, clearing the walk target when the task was a movement. */
    private fun stopWalking(villager: Villager, worker: Worker) {
        // Only movement tasks erase the walk target and the unreachable memory, so a Make task
        // leaves the brain's walk memory alone.
        if (worker.task is Task.Walk || worker.task is Task.Follow || worker.task is Task.Wait || worker.task is Task.Fish) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
        worker.task = null
    }

    /**
     * Called after the task has been cleared, so an arrival may set the next task itself, as
     * Fishing does.
     */
    private fun arrive(ctx: WorkContext, arrival: Arrival) {
        when (arrival) {
            is Arrival.Deliver -> deliverNow(ctx, arrival)
            is Arrival.DeliverOne -> deliverOneNow(ctx, arrival)
            is Arrival.Deposit -> depositInto(ctx, arrival.chest)
            Arrival.DepositAtStation -> depositAtStation(ctx)
            Arrival.Station -> {}
            is Arrival.Fishing -> if (ctx.worker.working) {
                ctx.worker.task = Task.Fish(arrival.spot, ctx.now + Fisherman.catchDelay(ctx))
            }
            is Arrival.Restock -> Trading.restock(ctx, arrival)
            is Arrival.Pantry -> fillPantry(ctx, arrival)
            is IntoStation -> StationSupply.arrive(ctx, arrival)
            else -> ctx.job.arrive(ctx, arrival)
        }
    }

    // Delivering

    private fun deliverNow(ctx: WorkContext, arrival: Arrival.Deliver) {
        // The order is read again on arrival because the shelf may have changed on the way. A
        // customer that can no longer be refreshed, or a shelf that no longer asks, ends the trip
        // with the items still carried.
        val order = if (arrival.customer == null) {
            ownOrder(ctx, arrival.item)
        } else {
            val fresh = Stations.refreshed(ctx.level, arrival.customer) ?: return
            OrderView.orderFor(fresh, arrival.item, McItemCatalog, ctx.profession)
        }
        val wanted = order?.count ?: return
        // At most what the trip planned and what the shelf still asks for leaves the inventory, as
        // one stack.
        val taken = takeCarried(ctx.villager.inventory, arrival.item, minOf(arrival.count, wanted))
        if (taken.isEmpty) return
        val delivered = taken.copy()
        val station = arrival.customer?.station?.toBlockPos() ?: ctx.station
        val profession = arrival.customer?.profession ?: ctx.profession
        // EmeraldOrders.restock may pay back into the inventory through the callback, and returns
        // what the shelf did not take.
        val left = EmeraldOrders.restock(ctx.level, arrival.shelf, station, profession, taken) {
            ctx.villager.inventory.addItem(it)
        }
        if (!left.isEmpty) giveBack(ctx, left)
        // A delivery moment is recorded only for another customer's shelf, and only when at least
        // one item went in.
        if (arrival.customer != null && left.count < delivered.count) {
            Moments.delivered(ctx.level, ctx.villager, ctx.profession, arrival.customer, arrival.shelf, delivered)
        }
    }

    /**
     * Only the first matching slot is delivered, and only when the shelf snapshot reports at least
     * one free slot.
     */
    private fun deliverOneNow(ctx: WorkContext, arrival: Arrival.DeliverOne) {
        val inventory = ctx.villager.inventory
        val slot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).`is`(arrival.item) } ?: return
        val carried = inventory.getItem(slot)
        val freeSlots = ShelfAccess.snapshot(ctx.level, arrival.shelf)?.freeSlots
        if (freeSlots == null || freeSlots == 0) return
        // The slot is emptied before inserting, and what the shelf refuses comes back through
        // giveBack, so no item is lost or doubled.
        inventory.setItem(slot, ItemStack.EMPTY)
        val delivered = carried.copy()
        val left = ShelfAccess.insert(ctx.level, arrival.shelf, carried)
        if (!left.isEmpty) giveBack(ctx, left)
        if (left.isEmpty) {
            Moments.delivered(ctx.level, ctx.villager, ctx.profession, null, arrival.shelf, delivered)
        }
    }

    /** Takes up to [count] of [item] out of the inventory as one stack. */
    @AddOnApi
    fun takeCarried(inventory: SimpleContainer, item: Item, count: Int): ItemStack =
        takeCarried(inventory, count) { it.`is`(item) }

    @AddOnApi
    fun takeCarried(inventory: SimpleContainer, kind: ItemKind, count: Int): ItemStack =
        takeCarried(inventory, count) { it.isKind(kind) }

    /**
     * Fills one stack slot by slot. The first matching stack fixes the item and components, and
     * later slots add only when they are the same item with the same components. For example,
     * asking for 10 from slots holding 6 and 8 of the same stack gives 6 then 4, leaving 4 behind.
     * No match returns EMPTY.
     */
    private fun takeCarried(inventory: SimpleContainer, count: Int, wanted: (ItemStack) -> Boolean): ItemStack {
        var taken = ItemStack.EMPTY
        var slot = 0
        while (slot < inventory.containerSize && taken.count < count) {
            val present = inventory.getItem(slot)
            if (!present.isEmpty && wanted(present)) {
                if (taken.isEmpty) {
                    taken = present.split(count)
                } else if (ItemStack.isSameItemSameComponents(taken, present)) {
                    taken.grow(present.split(count - taken.count).count)
                }
            }
            slot++
        }
        if (!taken.isEmpty) inventory.setChanged()
        return taken
    }

    // Storage

    private fun depositInto(ctx: WorkContext, chest: BlockPos) {
        // A chest that cannot be opened for use is skipped for FULL_RETRY_TICKS (200), so the next
        // decision looks for another target.
        val container = ContainerUse.opened(ctx.level, chest, ctx.villager)
        if (container == null) {
            ctx.worker.skipUntil[chest] = ctx.now + FULL_RETRY_TICKS
            return
        }
        if (moveDepositable(ctx, container)) {
            VillageAdvancements.award(ctx.level, VillageAdvancement.OUT_OF_THE_WAY, ctx.villager)
        }
        // Anything still left to store means this chest filled up, so it is skipped for a while.
        // An emptied storage load clears the blocked flag.
        if (depositable(ctx).isNotEmpty()) {
            ctx.worker.skipUntil[chest] = ctx.now + FULL_RETRY_TICKS
        } else {
            ctx.worker.storageBlocked = false
        }
    }

    private fun depositAtStation(ctx: WorkContext) {
        // Every station chest except the armory gets its share, in binding order.
        // ContainerUse.opened is called only on containers that actually took something.
        for (chest in ctx.binding.chests.filter { it.role != ChestRole.ARMORY }) {
            val pos = chest.pos.toBlockPos()
            val container = Containers.at(ctx.level, pos) ?: continue
            if (moveDepositable(ctx, container)) ContainerUse.opened(ctx.level, pos, ctx.villager)
        }
        stationContainer(ctx)?.let {
            if (moveDepositable(ctx, it)) ContainerUse.opened(ctx.level, ctx.station, ctx.villager)
        }
    }

    /** Moves what may be stored into [container]. True when anything moved. */
    private fun moveDepositable(ctx: WorkContext, container: Container): Boolean {
        // The amount kept back is a budget per item spread over slots in order. With 10 kept and
        // slots of 6 and 8, the first slot stays whole (budget left 4), and the second keeps 4 and
        // offers 4.
        val inventory = ctx.villager.inventory
        var moved = false
        val kept = HashMap<Item, Int>()
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (stack.isEmpty || !isDepositable(ctx, stack)) continue
            val keep = kept.getOrPut(stack.item) { keptFromStorage(ctx, stack) }
            val staying = minOf(keep, stack.count)
            kept[stack.item] = keep - staying
            if (staying == stack.count) continue
            val left = Containers.insert(container, stack.copyWithCount(stack.count - staying))
            // Moved is true as soon as the container took at least one item from any slot.
            if (left.count != stack.count - staying) moved = true
            // The slot ends up with what stays plus what the container refused.
            inventory.setItem(slot, stack.copyWithCount(staying + left.count))
        }
        return moved
    }

    /** The parts of the inventory that would go into storage. */
    private fun depositable(ctx: WorkContext): List<ItemStack> {
        // The same per-item budget as moveDepositable, without touching the inventory. It returns
        // copies of what would be offered.
        val kept = HashMap<Item, Int>()
        return ctx.villager.inventory.items
            .filter { !it.isEmpty && isDepositable(ctx, it) }
            .mapNotNull { stack ->
                val keep = kept.getOrPut(stack.item) { keptFromStorage(ctx, stack) }
                val staying = minOf(keep, stack.count)
                kept[stack.item] = keep - staying
                if (staying == stack.count) null else stack.copyWithCount(stack.count - staying)
            }
    }

    /** How many of the stack's item stay in the inventory when storing. */
    private fun keptFromStorage(ctx: WorkContext, stack: ItemStack): Int {
        // With a storage share, the amount kept is the total carried minus the share. Carrying 12
        // with a share of 5 keeps 7, and a share above the total keeps 0. The provider's keep-back
        // is not added in this case.
        val share = ctx.job.storageShare(ctx, stack)
        if (share != null) return maxOf(0, ctx.villager.inventory.countItem(stack.item) - share)
        // Stock that is stored at the end of a shift ignores the job and pantry keeps; only the
        // provider's keep-back stays.
        val keeps = if (storesAtShiftEnd(ctx, stack)) 0 else ctx.job.keeps(ctx, stack.item) + PantryMaking.keeps(ctx, stack.item)
        return keeps + keptBack(ctx.villager, stack.item)
    }

    /** How many of [item] the API provider has the villager keep back. */
    fun keptBack(villager: Villager, item: Item): Int = VawApi.keepBackProvider?.keepsBack(villager, item) ?: 0

    /**
     * Items the job never stores, and seeds, stay in the inventory. Otherwise a storage share
     * decides alone, and a share of 0 keeps everything.
     */
    private fun isDepositable(ctx: WorkContext, stack: ItemStack): Boolean {
        if (ctx.job.neverStores(ctx, stack) || isSeed(ctx, stack)) return false
        val share = ctx.job.storageShare(ctx, stack)
        // Without a share, an item is stored when it is due at the shift end, or when the job
        // neither reserves nor holds it and no one in range is waiting for it.
        if (share != null) return share > 0
        return storesAtShiftEnd(ctx, stack) ||
            !(ctx.job.reserves(ctx, stack) || ctx.job.holds(stack) || awaitingLoad(ctx, stack))
    }

    /**
     * A compostable surplus item is treated as seed only while no cargo of that item is held.
     */
    private fun isSeed(ctx: WorkContext, stack: ItemStack): Boolean =
        stack.`is`(VawTags.COMPOSTABLE_SURPLUS) && Cargo.count(ctx.villager, stack.item) == 0

    /**
     * All conditions must hold: off shift, no cargo of the item, not one of the job's tools, no
     * one waiting for it, and the keep-back provider opting in. A missing provider means no.
     */
    private fun storesAtShiftEnd(ctx: WorkContext, stack: ItemStack): Boolean =
        !ctx.worker.working &&
            Cargo.count(ctx.villager, stack.item) == 0 &&
            ctx.job.tools().none { stack.matches(it) } &&
            !awaitingLoad(ctx, stack) &&
            VawApi.keepBackProvider?.storesAtShiftEnd(ctx.villager, stack) == true

    /** Whether someone in range is waiting for [stack]. */
    private fun awaitingLoad(ctx: WorkContext, stack: ItemStack): Boolean =
        ordersFor(ctx, stack.kind).isNotEmpty() ||
            StationSupply.ordersFor(ctx, stack).isNotEmpty() ||
            pantriesFor(ctx).any { pantryRoom(ctx.level, it, stack) > 0 } ||
            wearersFor(ctx, stack).isNotEmpty()

    /**
     * Food is recognised by the FOOD data component on the stack.
     */
    internal fun isFood(stack: ItemStack): Boolean = stack.has(DataComponents.FOOD)

    /** A seed stable for the villager, the decision time and the item. */
    private fun decisionSeed(ctx: WorkContext, stack: ItemStack): Long {
        // XOR of the UUID halves, the decision tick times 31 and the item's hash code. The same
        // villager, trip and item always give the same seed.
        val uuid = ctx.villager.uuid
        return uuid.mostSignificantBits xor uuid.leastSignificantBits xor
            (ctx.decidedAt * 31) xor stack.item.hashCode().toLong()
    }

    /** The first cooked share a pantry in range asks for. */
    internal fun cookedShare(ctx: WorkContext, raw: ItemStack, cooked: ItemStack): Double? =
        pantriesFor(ctx).firstNotNullOfOrNull { it.rule.cookedShare(ctx.level, it.station, raw, cooked) }

    // Wearers

    /** Villagers at other stations in range that would wear [stack], nearest first. */
    private fun wearersFor(ctx: WorkContext, stack: ItemStack): List<Wearer> =
        Stations.uniformed(ctx.level, ctx.station, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), ctx.now)
            .filter { (station, _) -> station != ctx.station }
            .sortedBy { (station, _) -> station.distSqr(ctx.station) }
            .mapNotNull { (station, rule) ->
                rule.wearer(ctx.level, station, stack)?.let { Wearer(station, rule, it) }
            }

    /**
     * Adds a count of items, the best pantry room, to a count of villagers, one per wearer.
     */
    internal fun wanted(ctx: WorkContext, stack: ItemStack): Int =
        pantryRoom(ctx, stack) + wearersFor(ctx, stack).size

    /**
     * The first carried kind with a wearer whose station is not skipped sets off a follow toward
     * that villager.
     */
    private fun wearTrip(ctx: WorkContext): Task? {
        val carriedKinds = ctx.villager.inventory.items
            .filterNot { it.isEmpty || ctx.job.reserves(ctx, it) || ctx.job.holds(it) }
            .distinctBy { it.kind }
        for (stack in carriedKinds) {
            val wearer = wearersFor(ctx, stack).firstOrNull { !ctx.worker.skipped(it.station, ctx.now) } ?: continue
            return follow(ctx, wearer.villager, Arrival.Wear(wearer.station, wearer.rule, stack.kind))
        }
        return null
    }

    /**
     * Before putting anything on, the rule must still pick this exact entity for the item;
     * otherwise the carried items stay.
     */
    private fun wearNow(ctx: WorkContext, villager: LivingEntity, arrival: Arrival.Wear) {
        val sample = ctx.villager.inventory.items.firstOrNull { it.isKind(arrival.item) } ?: return
        if (arrival.rule.wearer(ctx.level, arrival.station, sample) !== villager) return
        val taken = takeCarried(ctx.villager.inventory, arrival.item, 1)
        if (taken.isEmpty) return
        // A refused item, or any part left over, goes back to the inventory or onto the ground.
        if (!arrival.rule.putOn(villager, taken) || !taken.isEmpty) giveBack(ctx, taken)
    }

    // Pantries

    private fun pantryTrip(ctx: WorkContext, endOfShift: Boolean): Task? {
        // Pantries are ordered nearest first, and the first kind and pantry that
        // PantryRoom.setsOut accepts become the trip.
        val pantries = pantriesFor(ctx)
        if (pantries.isEmpty()) return null
        val inventory = ctx.villager.inventory
        val full = pocketsFull(ctx)
        val carriedKinds = inventory.items
            .filterNot { it.isEmpty || ctx.job.reserves(ctx, it) || ctx.job.holds(it) }
            .distinctBy { it.kind }
        for (stack in carriedKinds) {
            // Dinner is held back at the end of a shift, and always for kinds the job keeps as
            // dinner all day.
            val dinnerAllDay = ctx.job.keepsDinnerAllDay(stack)
            val dinner = if (endOfShift || dinnerAllDay) keptBack(ctx.villager, stack.item) else 0
            val carrying = countKind(inventory, stack.kind) - ctx.job.keepsFromOrders(ctx, stack.item) - dinner
            // A trip is considered only when the pockets are full, the shift has ended, or the job
            // does not wait before pantry trips for this stack.
            if (carrying <= 0 || !(full || endOfShift || !ctx.job.pantryTripWaits(ctx, stack))) continue
            for (pantry in pantries) {
                val room = pantryRoom(ctx.level, pantry, stack)
                // Dinner kinds and bottles are flagged together, so PantryRoom.setsOut treats them
                // alike.
                if (PantryRoom.setsOut(
                        carrying, room, stack.maxStackSize, full, endOfShift,
                        dinnerAllDay || stack.`is`(VawTags.BOTTLES), ctx.job.pantryLoad(stack),
                    )
                ) {
                    // The trip takes no more than is carried and no more than this pantry's room.
                    return walk(
                        ctx, pantry.container,
                        Arrival.Pantry(pantry.station, pantry.container, pantry.rule, stack.kind, minOf(carrying, room)),
                    )
                }
            }
        }
        return null
    }

    /** The most room any pantry in range has for [stack]. */
    internal fun pantryRoom(ctx: WorkContext, stack: ItemStack): Int =
        pantriesFor(ctx).maxOfOrNull { pantryRoom(ctx.level, it, stack) } ?: 0

    /** Whether a pantry of another station in range accepts [stack]. */
    @AddOnApi
    fun pantryTakes(level: ServerLevel, station: BlockPos, stack: ItemStack, now: Long): Boolean =
        Stations.pantries(level, station, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), now)
            .any { it.station != station && it.rule.accepts(level, it.station, stack) }

    /** Pantries of other stations in range that are not skipped, nearest first. */
    private fun pantriesFor(ctx: WorkContext): List<Pantry> =
        Stations.pantries(ctx.level, ctx.station, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), ctx.now)
            .filter { it.station != ctx.station && !ctx.worker.skipped(it.station, ctx.now) }
            .sortedBy { it.station.distSqr(ctx.station) }

    /** The nearest shelf of a [customer] profession with room for [stack]. */
    @AddOnApi
    fun pushTo(ctx: WorkContext, customer: String, stack: ItemStack): Arrival.Pantry? =
        pushTarget(ctx.level, ctx.station, customer, stack, ctx.now) { ctx.worker.skipped(it, ctx.now) }

    /**
     * Shelves of the named profession id in DEPOSIT_RANGE that are not skipped are ordered nearest
     * first. The first one with an order cap and room for the stack is wrapped as a pantry through
     * PushedShelf.
     */
    internal fun pushTarget(
        level: ServerLevel,
        around: BlockPos,
        customer: String,
        stack: ItemStack,
        now: Long,
        skipped: (BlockPos) -> Boolean,
    ): Arrival.Pantry? {
        val kind = stack.kind
        return Stations.customers(level, around, kind, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), now)
            .filter { it.profession.id == customer && !skipped(it.shelf.toBlockPos()) }
            .sortedBy { it.shelf.toBlockPos().distSqr(around) }
            .firstNotNullOfOrNull { shelf ->
                OrderView.capFor(shelf, kind, McItemCatalog)?.let { cap ->
                    val pantry = Pantry(shelf.station.toBlockPos(), shelf.shelf.toBlockPos(), PushedShelf(kind, cap))
                    // A shelf with no room yields null, so firstNotNullOfOrNull moves on to the
                    // next shelf.
                    pantryRoom(level, pantry, stack).takeIf { it > 0 }?.let {
                        Arrival.Pantry(pantry.station, pantry.container, pantry.rule, kind, it)
                    }
                }
            }
    }

    /** Puts what fits of the arrival's item onto its shelf. Returns how many went on. */
    internal fun pushOnto(level: ServerLevel, villager: Villager, arrival: Arrival.Pantry): Int {
        // Room and the carried count are checked again on arrival. Leftovers go back into the
        // inventory, and what still does not fit is spawned at the villager. The result counts
        // only what the shelf took.
        val sample = villager.inventory.items.firstOrNull { it.isKind(arrival.item) } ?: return 0
        val room = pantryRoom(level, Pantry(arrival.pantry, arrival.container, arrival.rule), sample)
        val count = minOf(arrival.count, minOf(room, countKind(villager.inventory, arrival.item)))
        if (count <= 0) return 0
        val left = ShelfAccess.insert(level, arrival.container, takeCarried(villager.inventory, arrival.item, count))
        if (!left.isEmpty) {
            villager.inventory.addItem(left).takeIf { !it.isEmpty }?.let { villager.spawnAtLocation(level, it) }
        }
        return count - left.count
    }

    /** How many of [stack] [pantry] still takes. */
    private fun pantryRoom(level: ServerLevel, pantry: Pantry, stack: ItemStack): Int {
        // Each empty slot counts as a full stack of space; a slot with the same item and
        // components adds its count to held and its free part to space. For example, with a max
        // stack of 64, one empty slot and a slot holding 40 give space 88 and held 40. The cap
        // passed on is the smaller of the max stack and the rule's most.
        val container = pantry.inventory(level) ?: return 0
        if (!pantry.rule.accepts(level, pantry.station, stack)) return 0
        var held = 0
        var space = 0
        for (slot in 0 until container.containerSize) {
            val inSlot = container.getItem(slot)
            if (inSlot.isEmpty) {
                space += stack.maxStackSize
            } else if (ItemStack.isSameItemSameComponents(inSlot, stack)) {
                held += inSlot.count
                space += inSlot.maxStackSize - inSlot.count
            }
        }
        return PantryRoom.room(minOf(stack.maxStackSize, pantry.rule.most(level, pantry.station, stack)), held, space)
    }

    /**
     * Room is checked again on arrival. A shelf at the container position takes the items
     * directly; otherwise the pantry's containers are opened through ContainerUse.
     */
    private fun fillPantry(ctx: WorkContext, arrival: Arrival.Pantry) {
        val sample = ctx.villager.inventory.items.firstOrNull { it.isKind(arrival.item) } ?: return
        val pantry = Pantry(arrival.pantry, arrival.container, arrival.rule)
        val room = pantryRoom(ctx.level, pantry, sample)
        val count = minOf(arrival.count, minOf(room, countKind(ctx.villager.inventory, arrival.item)))
        if (count <= 0) return
        if (ShelfAccess.at(ctx.level, arrival.container) != null) {
            val left = ShelfAccess.insert(ctx.level, arrival.container, takeCarried(ctx.villager.inventory, arrival.item, count))
            if (!left.isEmpty) giveBack(ctx, left)
            return
        }
        val container = ContainerUse.opened(ctx.level, pantry.containers(ctx.level), ctx.villager)
        // A pantry that cannot be opened has its station skipped for FULL_RETRY_TICKS, so
        // pantriesFor leaves it out for 200 ticks.
        if (container == null) {
            ctx.worker.skipUntil[arrival.pantry] = ctx.now + FULL_RETRY_TICKS
            return
        }
        val left = Containers.insert(container, takeCarried(ctx.villager.inventory, arrival.item, count))
        if (!left.isEmpty) giveBack(ctx, left)
    }

    /** What room the station's own chests and container have for [depositable]. */
    private fun stationStorage(ctx: WorkContext, depositable: List<ItemStack>): StationStorage {
        // Armory chests never take deposits. The result lists the other chests that have room,
        // whether any chest is a terminal, and the station container's room, which is null when
        // the station is no container.
        val chests = ctx.binding.chests.filter { it.role != ChestRole.ARMORY }
        return StationStorage(
            chests.filter { chest ->
                Containers.at(ctx.level, chest.pos.toBlockPos())?.let { roomFor(it, depositable) } ?: false
            }.map { it.pos },
            chests.any { it.role == ChestRole.TERMINAL },
            stationContainer(ctx)?.let { roomFor(it, depositable) },
        )
    }

    /**
     * A station counts as a container only when its block state carries the workstation containers
     * tag.
     */
    private fun stationContainer(ctx: WorkContext): Container? =
        if (ctx.level.getBlockState(ctx.station).`is`(VawTags.WORKSTATION_CONTAINERS)) {
            Containers.at(ctx.level, ctx.station)
        } else {
            null
        }

    /**
     * A container has room when any one of the stacks fits, not all of them.
     */
    private fun roomFor(container: Container, stacks: List<ItemStack>): Boolean =
        stacks.any { Containers.hasRoomFor(container, it) }

    /** Back into the inventory, or onto the ground when it does not fit. */
    private fun giveBack(ctx: WorkContext, stack: ItemStack) {
        // Leftovers that do not fit the inventory are spawned at the villager, so they end up on
        // the ground and are not lost.
        val left = ctx.villager.inventory.addItem(stack)
        if (!left.isEmpty) ctx.villager.spawnAtLocation(ctx.level, left)
    }

    // Making

    private fun finishMaking(ctx: WorkContext, task: Task.Make) {
        // The task is cleared first, so every early return below leaves the villager idle and
        // deciding next tick. Room is checked again before consume runs, so no ingredients are
        // spent on a result that could not be received.
        ctx.worker.task = null
        ctx.worker.nextDecision = ctx.now
        if (!task.asTool && !ctx.villager.inventory.canAddItem(task.result)) return
        if (!task.consume()) return
        // A tool result fills the working slot only when it is empty; otherwise it goes to the
        // inventory like any other product.
        if (task.asTool && Tools.working(ctx.villager).isEmpty) {
            Tools.setWorking(ctx.villager, task.result)
        } else {
            val made = task.result.copy()
            enchantFromShelf(ctx, made)
            giveBack(ctx, made)
        }
    }

    /** Applies a fitting enchanted book from the own shelf to [made], using the book up. */
    private fun enchantFromShelf(ctx: WorkContext, made: ItemStack) {
        // Only products the profession may enchant qualify. The first enchanted book on the own
        // shelf that fits lends its stored enchantments, and one book is removed.
        val accepts = Requirements.enchantableFor(ctx.profession)
        if (accepts.none { made.matches(it) }) return
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return
        val slot = (0 until shelf.containerSize).firstOrNull {
            shelf.getItem(it).`is`(Items.ENCHANTED_BOOK) && EnchantedBooks.fits(shelf.getItem(it), made)
        } ?: return
        val stored = shelf.getItem(slot).get(DataComponents.STORED_ENCHANTMENTS) ?: return
        EnchantmentHelper.setEnchantments(made, stored)
        shelf.removeItem(slot, 1)
    }

    // Following

    private fun continueFollow(ctx: WorkContext, task: Task.Follow) {
        // The followed entity is looked up by UUID each tick, and a missing or dead one ends the
        // follow.
        val animal = (ctx.level.getEntity(task.animal) as? LivingEntity)?.takeIf { it.isAlive }
        if (animal == null) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }

        // Reaching the target uses Butchery.canReach. A Trade arrival trades only when the entity
        // is a WanderingTrader.
        if (Butchery.canReach(ctx.level, ctx.villager, animal)) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            ctx.decidedAt = task.startedAt
            when (val arrival = task.arrival) {
                is Arrival.Trade -> (animal as? WanderingTrader)?.let { Trading.trade(ctx, it) }
                is Arrival.Wear -> wearNow(ctx, animal, arrival)
                else -> arrive(ctx, arrival)
            }
            return
        }

        // Progress is measured as in continueWalk: the best distance must improve by at least
        // WALK_PROGRESS.
        val distance = ctx.villager.position().distanceTo(animal.position())
        if (distance < ctx.worker.walkClosest - WALK_PROGRESS) {
            ctx.worker.walkClosest = distance
            ctx.worker.walkProgressAt = ctx.now
        }
        val at = ctx.villager.position()
        // The standing position is reset once the villager has moved more than STANDING_STILL from
        // it. standingSince therefore measures how long it has stood in about the same place.
        if (ctx.worker.standingAt?.let { it.distanceTo(at) <= STANDING_STILL } != true) {
            ctx.worker.standingAt = at
            ctx.worker.standingSince = ctx.now
        }
        // With patience set, the follow is given up when the villager has both stood still and
        // made no progress for longer than that many ticks, even before the general timeout.
        val waitedOut = task.patience?.let {
            ctx.now - ctx.worker.standingSince > it && ctx.now - ctx.worker.walkProgressAt > it
        } ?: false
        // The walk target is rewritten every tick to the entity's current block, since the target
        // moves.
        if (!waitedOut && ctx.now - ctx.worker.walkProgressAt <= CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            if (task.meet) Meetings.steer(ctx.villager, animal, ctx.now)
            ctx.villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(animal.blockPosition(), WALK_SPEED, 1))
            return
        }

        // Could not get there: skip the target for a while
        val cooldown = CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS).toLong()
        // A wear target skips its station, a trader skips its current block, and anything else
        // puts the animal on the given-up list. Each lasts the unreachable cooldown.
        when (val arrival = task.arrival) {
            is Arrival.Wear -> ctx.worker.skipUntil[arrival.station] = ctx.now + cooldown
            is Arrival.Trade -> ctx.worker.skipUntil[animal.blockPosition().immutable()] = ctx.now + cooldown
            else -> ctx.worker.givenUp.giveUp(animal.uuid, ctx.now, cooldown)
        }
        // The cull mark this villager holds on the animal is released, so it is free to be picked
        // again.
        AnimalMarks.releaseCullMark(animal, ctx.villager)
        stopWalking(ctx.villager, ctx.worker)
        ctx.worker.nextDecision = ctx.now
    }

    // Fishing

    /** Stands at the water until the catch is due, then reels in. */
    private fun continueFishing(ctx: WorkContext, task: Task.Fish) {
        // Leaving the shift, or drifting more than STATION_REACH from the stand, drops the task
        // without resetting nextDecision.
        if (!ctx.worker.working || !near(ctx.villager, task.spot.stand, STATION_REACH)) {
            stopWalking(ctx.villager, ctx.worker)
            return
        }
        // The villager looks at the water and is held on the stand block while the catch is
        // pending.
        ctx.villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(task.spot.water))
        hold(ctx, task.spot.stand)

        if (ctx.now < task.nextCatch) return

        stopWalking(ctx.villager, ctx.worker)
        ctx.worker.nextDecision = ctx.now

        // The task ends before reeling in. A trip from chefsHalf is set straight away with a fresh
        // progress clock, since it does not pass through decide.
        val caught = Fisherman.reelIn(ctx, task.spot)
        chefsHalf(ctx, caught)?.let {
            ctx.worker.task = it
            ctx.worker.walkClosest = Double.MAX_VALUE
            ctx.worker.walkProgressAt = ctx.now
        }
    }

    /** A trip taking part of a fresh catch to a pantry in range. */
    private fun chefsHalf(ctx: WorkContext, caught: List<ItemStack>): Task? {
        // Only catches the job keeps as dinner all day are considered. PantryRoom.forTheChef,
        // seeded by decisionSeed, gives how many go, and the first pantry nearest first with room
        // gets at most that many.
        for (stack in caught) {
            if (stack.isEmpty || !ctx.job.keepsDinnerAllDay(stack)) continue
            val heads = PantryRoom.forTheChef(decisionSeed(ctx, stack), stack.count)
            if (heads <= 0) continue
            for (pantry in pantriesFor(ctx)) {
                val room = pantryRoom(ctx.level, pantry, stack)
                if (room > 0) {
                    return walk(
                        ctx, pantry.container,
                        Arrival.Pantry(pantry.station, pantry.container, pantry.rule, stack.kind, minOf(heads, room)),
                    )
                }
            }
        }
        return null
    }

    /** A customer shelf taken as a pantry that holds up to [cap] of [kind]. */
    private data class PushedShelf(val kind: ItemKind, val cap: Int) : PantryRule {
        /**
         * Any stack of the kind is accepted, and the cap applies whatever the station or stack.
         */
        override fun accepts(level: ServerLevel, station: BlockPos, stack: ItemStack): Boolean = stack.isKind(kind)

        override fun most(level: ServerLevel, station: BlockPos, stack: ItemStack): Int = cap
    }

    /**
     * The station and rule of a wearer travel with the villager entity, so wearNow can recheck the
     * rule against it.
     */
    private data class Wearer(val station: BlockPos, val rule: Uniform, val villager: LivingEntity)
}
