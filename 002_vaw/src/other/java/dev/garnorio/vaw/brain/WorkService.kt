package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.Moments
import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.HeldItems
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.binding.ChestRole
import dev.garnorio.vaw.logic.deposit.DepositResolver
import dev.garnorio.vaw.logic.deposit.DepositTarget
import dev.garnorio.vaw.logic.deposit.StationStorage
import dev.garnorio.vaw.logic.deposit.StorageCandidate
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.order.Dispatch
import dev.garnorio.vaw.logic.order.Order
import dev.garnorio.vaw.logic.order.OrderView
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
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.SettledLight
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.StationArea
import dev.garnorio.vaw.world.Transport
import dev.garnorio.vaw.world.getKind
import dev.garnorio.vaw.world.getId
import dev.garnorio.vaw.world.isKind
import dev.garnorio.vaw.world.itemOf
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
 * Runs each bound villager's working day: deciding what to do next, walking there, making at the
 * station, fishing, following animals, delivering to shelves and putting the rest into storage.
 *
 * Whether a villager is working is read from [ErrorIcon]; the shift changes when that reading does.
 */
object WorkService {
    /** How close a villager must be to a target to count as having arrived. */
    const val STATION_REACH = 2.5
    const val SHELF_REACH = 3.0
    const val FISHING_REACH = 1.5

    /** How close to a block a holding villager counts as standing at it (see [hold]). */
    const val STANDING_REACH = 1.75
    private const val DECISION_TICKS = 20L
    private const val WALK_SPEED = 0.5f
    private const val LEADING_WALK_SPEED = 0f
    private const val WALK_PROGRESS = 1.0

    /** How long a storage that could not take everything is skipped before it is tried again. */
    private const val FULL_RETRY_TICKS = 200L

    /** How long a found fishing spot is trusted before it is searched for again. */
    private const val FISHING_SPOT_RECHECK_TICKS = 200L

    /**
     * Work state per villager, created on first use and removed when the job ends, the villager is
     * forgotten or everything is cleared.
     */
    private val workers = HashMap<UUID, Worker>()

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val profession = BindingService.professionOf(villager)
        val job = Jobs.of(profession)
        val binding = BindingService.current(villager)
        val station = BindingService.jobSite(villager, level)
        // All four must be present to work; losing any one drops the work state.
        if (profession == null || job == null || binding !is Binding.Bound || station == null) {
            // No job to work: drop the work state and put the working tool away.
            workers.remove(villager.uuid)?.let { stopWalking(villager, it) }
            stowWithoutJob(villager)
            HeldItems.show(villager, ItemStack.EMPTY)
            return
        }

        val worker = workers.getOrPut(villager.uuid) { Worker() }
        val ctx = WorkContext(villager, level, profession, job, station, binding, worker, level.gameTime)
        updateShift(ctx)
        // Walks and waits apply the transport pace themselves in continueWalk and continueWait, so
        // standing still is only forced here for the other tasks.
        if (worker.task !is Task.Walk && worker.task !is Task.Wait) holdForAnimal(ctx)
        when (val task = worker.task) {
            // Decisions run at most every DECISION_TICKS, 20 ticks; finishing tasks set
            // nextDecision to now so the next tick decides at once.
            null -> if (ctx.now >= worker.nextDecision) {
                worker.nextDecision = ctx.now + DECISION_TICKS
                worker.task = decide(ctx)
                // Fresh walks start unmeasured; movement left over from the last one must not look
                // like progress towards this one.
                if (worker.task is Task.Walk || worker.task is Task.Follow) {
                    // Double.MAX_VALUE makes the first measured distance always count as progress.
                    worker.walkClosest = Double.MAX_VALUE
                    worker.walkProgressAt = ctx.now
                }
            }
            is Task.Walk -> continueWalk(ctx, task)
            is Task.Make -> if (ctx.now >= task.until) finishMaking(ctx, task)
            is Task.Fish -> continueFishing(ctx, task)
            is Task.Follow -> continueFollow(ctx, task)
            is Task.Wait -> continueWait(ctx, task)
        }
        // Show what is being carried to a delivery or restock.
        HeldItems.show(villager, delivering(villager, worker.task))
    }

    /**
     * The stack shown in hand while walking to a delivery or a restock; empty for every other task.
     */
    private fun delivering(villager: Villager, task: Task?): ItemStack {
        // A delivery shows the first stack of its kind; a single delivery or restock shows the
        // first stack of its item, and a restock with nothing bought shows nothing.
        val arrival = (task as? Task.Walk)?.arrival
        val item = when (arrival) {
            is Arrival.Deliver -> return villager.inventory.items.firstOrNull { it.isKind(arrival.item) }
                ?: ItemStack.EMPTY
            is Arrival.DeliverOne -> arrival.item
            is Arrival.Restock -> arrival.bought.keys.firstOrNull() ?: return ItemStack.EMPTY
            else -> return ItemStack.EMPTY
        }
        return villager.inventory.items.firstOrNull { it.`is`(item) } ?: ItemStack.EMPTY
    }

    /**
     * The station status for this villager: whether water is missing, how the shelf meets the
     * profession's requirements, and whether storage is blocked.
     */
    fun statusFor(villager: Villager, level: ServerLevel, binding: Binding): StationStatus {
        if (binding !is Binding.Bound) return StationStatus()
        val profession = BindingService.professionOf(villager)
        val job = Jobs.of(profession) ?: return StationStatus()
        val station = BindingService.jobSite(villager, level) ?: return StationStatus()
        val worker = workers.getOrPut(villager.uuid) { Worker() }
        val requirements = Requirements.forProfession(profession!!)?.let { set ->
            ShelfAccess.snapshot(level, binding.shelf.toBlockPos(), heldTools(job, villager))
                ?.let { shelf -> shelf.holding(BrewingStands.held(level, station, set, shelf)) }
                ?.let { contents -> RequirementEvaluator.evaluate(set, contents) }
        } ?: RequirementStatus.Satisfied
        // Only jobs that need water report it missing, and the fishing spot is the cached one.
        val noWater = job.needsWater()
            && fishingSpot(level, station, worker, level.gameTime) == null
        return StationStatus(noWater, requirements, worker.storageBlocked)
    }

    /** The tools a villager has on them: the working tool and the ones the job carries. */
    private fun heldTools(job: Job, villager: Villager): List<ItemStack> =
        Tools.held(villager) + job.carriedTools(villager)

    /** Drops the job's carried tools at the villager's feet. */
    fun dropCarriedTools(villager: Villager, level: ServerLevel) {
        val job = Jobs.of(BindingService.professionOf(villager)) ?: return
        // split(count) empties the carried stack, so the tool leaves the inventory and the dropped
        // stack holds all of it.
        job.carriedTools(villager).forEach { tool -> villager.spawnAtLocation(level, tool.split(tool.count)) }
        villager.inventory.setChanged()
    }

    /** Clears what the villager shows in hand and restarts measuring walk progress. */
    fun yieldTo(villager: Villager, level: ServerLevel) {
        HeldItems.show(villager, ItemStack.EMPTY)
        val worker = workers[villager.uuid] ?: return
        // Time spent yielding does not count toward the unreachable timeout.
        worker.walkClosest = Double.MAX_VALUE
        worker.walkProgressAt = level.gameTime
    }

    /** The villager is gone; so is everything remembered about them. */
    fun forget(villager: Villager) {
        workers.remove(villager.uuid)
        (villager.level() as? ServerLevel)?.let { Butcher.forget(it, villager) }
        SettledLight.forget(villager.uuid)
    }

    /** One line describing where a villager is in their work, for debugging. */
    fun describe(villager: Villager): String {
        val worker = workers[villager.uuid] ?: return "no work state"
        return "task=${worker.task} working=${worker.working} storageBlocked=${worker.storageBlocked} " +
            "shiftTrip=${worker.shiftTripPending} plan=${worker.plan} skipped=${worker.skipUntil.keys}"
    }

    fun clear() {
        workers.clear()
        Stations.clear()
        Farmer.clear()
        Armorer.clear()
        Butcher.clear()
        Butchery.clear()
        Transport.clear()
        Herds.clear()
        AnimalMarks.clear()
        ContainerUse.clear()
        SettledLight.clear()
    }

    /**
     * Reading the error icon: working ⇄ resting.
     */
    private fun updateShift(ctx: WorkContext) {
        val working = ErrorIcon.isWorking(ctx.villager)
        if (working == ctx.worker.working) return
        ctx.worker.working = working
        if (working) {
            Tools.unstow(ctx.villager)
        } else {
            // The job ends its shift before the tool is stowed, and the pending trip makes the
            // next decisions carry goods out with endOfShift set.
            ctx.job.endShift(ctx)
            Tools.stow(ctx.villager)
            ctx.worker.shiftTripPending = true
            // A walk already underway is left to finish and arrive.
            if (ctx.worker.task !is Task.Walk) stopWalking(ctx.villager, ctx.worker)
        }
    }

    private fun decide(ctx: WorkContext): Task? {
        if (!ctx.worker.working) {
            // Off shift the only work is the end-of-shift trip; once nothing needs carrying the
            // flag is cleared and later decisions return at once.
            if (!ctx.worker.shiftTripPending) return null
            // The shift is over: take what is carried where it belongs, then stop.
            val serve = serveCarried(ctx, endOfShift = true)
            if (serve != null) return serve
            ctx.worker.shiftTripPending = false
            return null
        }
        // Deliveries and trading come before the job's own work and are taken on regardless of
        // productivity.
        putDownWrongTool(ctx)
        serveCarried(ctx, endOfShift = false)?.let { return it }
        if (ctx.worker.storageBlocked) return null
        Trading.decide(ctx)?.let { return it }
        val task = ctx.job.decide(ctx) ?: return null
        // The job's work is only set off on if the villager takes it on.
        return task.takeIf { takesOn(ctx) }
    }

    /**
     * Whether the villager takes on the work just decided, by their productivity: a break after
     * enough tasks, and otherwise a roll.
     */
    private fun takesOn(ctx: WorkContext): Boolean {
        // Work while an animal is being transported always goes on.
        if (Transport.held(ctx.level, ctx.villager) != null) return true
        val productivity = productivityOf(ctx.profession)
        val breakEvery = CoreConfig.get(CoreConfig.TASKS_BETWEEN_BREAKS)
        // A break resets the count and is sat out like a refused roll.
        if (ctx.worker.tasksDone >= WorkPace.tasksBeforeBreak(productivity, breakEvery)) {
            ctx.worker.tasksDone = 0
            return leaveItForNow(ctx, productivity)
        }
        // The roll is a random value in [0, 1) judged against productivity.
        if (!WorkPace.takesOnWork(productivity, ctx.villager.random.nextDouble())) {
            return leaveItForNow(ctx, productivity)
        }
        ctx.worker.tasksDone++
        return true
    }

    /** Sits the idea out for a while instead of working it. */
    private fun leaveItForNow(ctx: WorkContext, productivity: Double): Boolean {
        val idleTicks = CoreConfig.get(CoreConfig.IDLE_TICKS)
        // Sitting out pushes the next decision back by the idle ticks scaled by productivity.
        ctx.worker.nextDecision = ctx.now + WorkPace.idleTicks(productivity, idleTicks)
        return false
    }

    /**
     * A per-profession override takes precedence over the global productivity.
     */
    private fun productivityOf(profession: Profession): Double =
        CoreConfig.get(CoreConfig.PRODUCTIVITY_OVERRIDES)[profession.id]?.toDouble()
            ?: CoreConfig.get(CoreConfig.PRODUCTIVITY)

    /**
     * The villager has no job: put the working tool away if the catalogue says it is to be stowed.
     */
    private fun stowWithoutJob(villager: Villager) {
        val tool = Tools.working(villager)
        if (tool.isEmpty) return
        // Judged with no job tools, so only the catalogue decides.
        if (WorkingTool.next(tool.item.getId(), null, McItemCatalog) == HeldTool.STOW) {
            Tools.stow(villager)
        }
    }

    /**
     * Moves a working tool the job's [Job.tools] does not keep into the inventory, when there is a
     * free slot for it.
     */
    private fun putDownWrongTool(ctx: WorkContext) {
        val tool = Tools.working(ctx.villager)
        if (tool.isEmpty) return
        val keep = WorkingTool.next(tool.item.getId(), ctx.job.tools(), McItemCatalog) == HeldTool.KEEP
        if (keep) return

        val inventory = ctx.villager.inventory
        // With no free slot the wrong tool stays in hand.
        val slot = (0 until inventory.containerSize).firstOrNull { inventory.getItem(it).isEmpty } ?: return
        inventory.setItem(slot, tool.copy())
        Tools.setWorking(ctx.villager, ItemStack.EMPTY)
    }

    /**
     * Carried goods go to the villager's own shelf first, then to a customer whose order the
     * dispatch rules send them out for; what is left goes into storage.
     */
    private fun serveCarried(ctx: WorkContext, endOfShift: Boolean): Task? {
        val inventory = ctx.villager.inventory
        // Reserved stacks are never carried out, and each kind is looked at once through its first
        // stack.
        val carried = inventory.items.filter { !it.isEmpty && !ctx.job.reserves(ctx, it) }
        for (stack in carried.distinctBy { it.getKind() }) {
            val item = stack.item
            val kind = stack.getKind()
            // What the job keeps of an item is not carried out.
            val answer = ctx.job.keeps(ctx, item)
            // Only what is above the job's keep is carried out: 10 carried with 4 kept gives 6.
            val carry = countKind(inventory, kind) - answer
            if (carry <= 0) continue
            ownOrder(ctx, kind)?.let {
                // The villager's own shelf comes before any customer, and a null customer marks it
                // as the own shelf when arriving. The count is capped by the order: 6 carried for
                // an order of 3 delivers 3.
                return walk(ctx, ctx.shelf, Arrival.Deliver(ctx.shelf, null, kind, minOf(carry, it.count)))
            }
            // Only the first order for a kind is weighed; if dispatch holds it back, the next kind
            // is tried rather than the next order.
            val order = ordersFor(ctx, kind).firstOrNull() ?: continue
            val keep = ctx.job.holds(stack) && ctx.job.makesMore(ctx, item)
            val minLoad = Furnaces.minLoad(ctx.level, item, order.item, order.customer.station.toBlockPos())
            if (Dispatch.setsOut(order, carry, keep, !hasFreeSlot(ctx.villager), endOfShift, minLoad)) {
                return deliver(ctx, order, kind, minOf(carry, order.count))
            }
        }

        // Everything else goes into storage: the station's own chests and container first, other
        // storage in range only when nothing at the station has room.
        val depositable = depositable(ctx)
        if (depositable.isEmpty()) { ctx.worker.storageBlocked = false; return null }
        val station = stationStorage(ctx, depositable)

        // containerHasRoom is null when the station has no container; `!= true` counts that as no
        // room.
        if (station.chestsWithRoom.isEmpty() && station.containerHasRoom != true) {
            // Only head elsewhere to unload when the hands are full or the shift is over.
            val full = !hasFreeSlot(ctx.villager)
            // With room in hand and the shift still on, goods stay carried instead of going to
            // distant storage, and storage is not blocked.
            if (!full && !endOfShift) { ctx.worker.storageBlocked = false; return null }
            val range = CoreConfig.get(CoreConfig.DEPOSIT_RANGE)
            val candidates = Stations.storage(ctx.level, ctx.station, range, ctx.now).map { pos ->
                StorageCandidate(
                    pos.toPos(),
                    sqrt(pos.distSqr(ctx.station)),
                    Containers.at(ctx.level, pos)?.let { roomFor(it, depositable) } ?: false,
                    ctx.worker.skipped(pos, ctx.now),
                )
            }
            // Anything but a storage target marks storage blocked only when the inventory is full,
            // and a blocked worker takes on no new work until storage is freed.
            return when (val target = DepositResolver.walkTarget(station, candidates, range)) {
                is DepositTarget.Storage ->
                    target.pos.toBlockPos().let { walk(ctx, it, Arrival.Deposit(it)) }
                else -> { ctx.worker.storageBlocked = full; null }
            }
        }
        return walk(ctx, ctx.station, Arrival.DepositAtStation)
    }

    /** The orders nearby customers have for `item`. */
    internal fun ordersFor(ctx: WorkContext, item: Item): List<Order> =
        ordersFor(ctx, ItemKind(item.getId()))

    /** The orders nearby customers have for `kind`, leaving out shelves that are being skipped. */
    internal fun ordersFor(ctx: WorkContext, kind: ItemKind): List<Order> {
        val customers = Stations.customers(ctx.level, ctx.station, kind, CoreConfig.get(CoreConfig.DEPOSIT_RANGE), ctx.now)
            .filter { !ctx.worker.skipped(it.shelf.toBlockPos(), ctx.now) }
        return OrderView.ordersFor(kind, customers, McItemCatalog)
    }

    /** The order the villager's own bound shelf has for `kind`. */
    private fun ownOrder(ctx: WorkContext, kind: ItemKind): Order? {
        val requirements = Requirements.forProfession(ctx.profession) ?: return null
        val contents = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        val shelf = CustomerShelf(
            ctx.station.toPos(), ctx.binding.shelf, ctx.profession,
            contents, requirements,
            BrewingStands.intake(ctx.level, ctx.station, requirements),
        )
        return OrderView.orderFor(shelf, kind, McItemCatalog)
    }

    /** Carries `item` to `order`'s shelf. */
    internal fun deliver(ctx: WorkContext, order: Order, item: Item, count: Int): Task =
        deliver(ctx, order, ItemKind(item.getId()), count)

    /** Carries `count` of `kind` to `order`'s shelf. */
    internal fun deliver(ctx: WorkContext, order: Order, kind: ItemKind, count: Int): Task {
        val shelf = order.customer.shelf.toBlockPos()
        return walk(ctx, shelf, Arrival.Deliver(shelf, order.customer, kind, count))
    }

    /** How many items of `kind` the inventory holds. */
    internal fun countKind(inventory: SimpleContainer, kind: ItemKind): Int =
        inventory.items.sumOf { if (it.isKind(kind)) it.count else 0 }

    // ---- Crafting at the station --------------------------------------------------------------

    /**
     * Starts making [result] at the station, walking there first if needed. Unless it is made as a
     * tool, the result must fit into the inventory.
     */
    internal fun make(ctx: WorkContext, result: ItemStack, asTool: Boolean, consume: () -> Boolean): Task? {
        if (!ctx.atStation) return walk(ctx, ctx.station, Arrival.Station)
        // Checked again when making finishes, since the inventory may fill meanwhile.
        if (!asTool && !ctx.villager.inventory.canAddItem(result)) return null
        ctx.villager.playWorkSound()
        return Task.Make(
            until = ctx.now + CoreConfig.get(CoreConfig.WORK_DURATION_TICKS),
            result = result,
            asTool = asTool,
            consume = consume,
        )
    }

    // ---- Walking --------------------------------------------------------------------------------

    internal fun walk(ctx: WorkContext, target: BlockPos, arrival: Arrival): Task =
        Task.Walk(target, arrival, ctx.now)

    /**
     * Waits at `at` until `until`, with walk progress measured afresh.
     */
    internal fun waitAt(ctx: WorkContext, at: BlockPos, until: Long, exact: Boolean = false): Task {
        ctx.worker.walkClosest = Double.MAX_VALUE
        ctx.worker.walkProgressAt = ctx.now
        return Task.Wait(until, at = at, exact = exact)
    }

    /** Stands still where the villager is while a transported animal has to be waited for. */
    private fun holdForAnimal(ctx: WorkContext) {
        if (Transport.pace(ctx.level, ctx.villager, ctx.now) != Transport.Pace.WAIT) return
        // Speed 0 and reach 0 at the villager's own block keeps them in place.
        walkTarget(ctx.villager, ctx.villager.blockPosition(), speed = 0f, reach = 0)
    }

    /**
     * Sets the walk target only when where, how fast or how close has changed.
     */
    private fun walkTarget(villager: Villager, at: BlockPos, speed: Float, reach: Int) {
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        // Only writes the walk target on a change, so repeated calls each tick do not replace it.
        if (current?.target?.currentBlockPosition() == at
            && current.speedModifier == speed && current.closeEnoughDist == reach
        ) return
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(at, speed, reach))
        // Keep a path already being followed at the new speed.
        if (!villager.navigation.isDone) villager.navigation.setSpeedModifier(speed.toDouble())
    }

    private fun continueWait(ctx: WorkContext, task: Task.Wait) {
        val pace = Transport.pace(ctx.level, ctx.villager, ctx.now)
        if (pace == Transport.Pace.GIVE_UP || ctx.now >= task.until) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }
        // Waiting is not a stalled walk.
        ctx.worker.walkProgressAt = ctx.now
        hold(ctx, task.at, standStill = pace == Transport.Pace.WAIT, exact = task.exact)
    }

    /**
     * Stays at `at`: walks there unless told to stand still or already standing there.
     */
    private fun hold(ctx: WorkContext, at: BlockPos, standStill: Boolean = false, exact: Boolean = false) {
        // An exact hold needs the very block; otherwise being within STANDING_REACH counts.
        val standing = if (exact) ctx.villager.blockPosition() == at else near(ctx.villager, at, STANDING_REACH)
        val speed = if (standStill || standing) 0f else WALK_SPEED
        walkTarget(ctx.villager, at, speed, reach = if (exact) 0 else 1)
    }

    /** Follows the animal instead of walking to where it was. */
    internal fun follow(ctx: WorkContext, animal: LivingEntity, arrival: Arrival): Task =
        Task.Follow(animal.uuid, arrival, ctx.now)

    /** The spot to fish from, searched for again after [FISHING_SPOT_RECHECK_TICKS]. */
    internal fun fishingSpot(level: ServerLevel, station: BlockPos, worker: Worker, now: Long): FishingSpot? {
        val checked = worker.fishingSpotCheckedAt
        // A null spot is cached as well, so a fisherman without water is re-searched only every
        // FISHING_SPOT_RECHECK_TICKS, 200 ticks.
        if (checked == null || now - checked >= FISHING_SPOT_RECHECK_TICKS) {
            worker.fishingSpot = Stations.fishingSpot(
                level, station, StationArea.of(level, station, Profession.FISHERMAN))
            worker.fishingSpotCheckedAt = now
        }
        return worker.fishingSpot
    }

    private fun reachFor(arrival: Arrival): Double = when {
        arrival is Arrival.Fishing -> FISHING_REACH
        // Station and smoker arrivals use STATION_REACH, fishing the tighter FISHING_REACH, and
        // every other arrival, including deposits and deliveries, SHELF_REACH.
        arrival == Arrival.Station || arrival == AtSmokerWithAnimal -> STATION_REACH
        else -> SHELF_REACH
    }

    internal fun near(villager: Villager, target: BlockPos, reach: Double): Boolean =
        target.closerToCenterThan(villager.position(), reach)

    internal fun hasFreeSlot(villager: Villager): Boolean = villager.inventory.items.any { it.isEmpty }

    private fun continueWalk(ctx: WorkContext, task: Task.Walk) {
        // Arrival is checked before the transport pace, so a villager told to wait still arrives
        // when already in reach.
        if (near(ctx.villager, task.target, reachFor(task.arrival))) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            arrive(ctx, task.arrival)
            return
        }
        val pace = Transport.pace(ctx.level, ctx.villager, ctx.now)
        if (pace == Transport.Pace.GIVE_UP) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }
        // Timeouts measure progress, not elapsed time: a long walk that is getting closer is not
        // dead, and neither is one carrying a transported animal.
        val distance = sqrt(task.target.distToCenterSqr(ctx.villager.position()))
        // Progress only counts when the villager gets at least a block closer than the best
        // distance so far, so jitter does not reset the timer: with a best of 20.0, reaching 19.5
        // is not progress, but 18.9 is and becomes the new best.
        if (distance < ctx.worker.walkClosest - 1.0) {
            ctx.worker.walkClosest = distance
            ctx.worker.walkProgressAt = ctx.now
        }
        // While an animal is being transported the walk never times out.
        if (Transport.held(ctx.level, ctx.villager) != null) ctx.worker.walkProgressAt = ctx.now

        // A walk that has made no progress for the timeout puts its target in skipUntil for the
        // cooldown, which also hides that shelf from ordersFor until it expires.
        if (ctx.now - ctx.worker.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            ctx.worker.skipUntil[task.target] = ctx.now + CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS)
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            return
        }

        val speed = if (pace == Transport.Pace.WAIT) 0f else WALK_SPEED
        walkTarget(ctx.villager, task.target, speed, reach = 1)
    }

    private fun stopWalking(villager: Villager, worker: Worker) {
        // Only movement tasks clear the walk memories, so a villager making at the station keeps
        // them; the task itself is always cleared.
        if (worker.task is Task.Walk || worker.task is Task.Follow
            || worker.task is Task.Wait || worker.task is Task.Fish) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
        worker.task = null
    }

    private fun arrive(ctx: WorkContext, arrival: Arrival) {
        when (arrival) {
            is Arrival.Deliver -> deliverNow(ctx, arrival)
            is Arrival.DeliverOne -> deliverOneNow(ctx, arrival)
            is Arrival.Deposit -> depositInto(ctx, arrival.chest)
            Arrival.DepositAtStation -> depositAtStation(ctx)
            // Arriving at the station is all there is to do there.
            Arrival.Station -> Unit
            is Arrival.Fishing -> if (ctx.worker.working) {
                ctx.worker.task = Task.Fish(arrival.spot, ctx.now + Fisherman.catchDelay(ctx))
            }
            is Arrival.Restock -> Trading.restock(ctx, arrival)
            else -> ctx.job.arrive(ctx, arrival)
        }
    }

    /**
     * The order is re-read on arrival: the shelf may have changed during the walk, and only what it
     * still wants is handed over.
     */
    private fun deliverNow(ctx: WorkContext, arrival: Arrival.Deliver) {
        // A null customer means the own shelf. If the order is gone the walk ends with nothing
        // handed over, and the count is capped by what the shelf still wants.
        val count = if (arrival.customer == null) {
            (ownOrder(ctx, arrival.item) ?: return).count
        } else {
            val fresh = Stations.refreshed(ctx.level, arrival.customer)
            (fresh?.let { OrderView.orderFor(it, arrival.item, McItemCatalog) }
                ?: return).count
        }
        // A load below what the customer's furnace needs is not handed over.
        arrival.customer?.let { customer ->
            OrderView.orderFor(customer, arrival.item, McItemCatalog)?.item?.let { offered ->
                if (minOf(arrival.count, count) < Furnaces.minLoad(ctx.level, itemOf(arrival.item.id), offered,
                        customer.station.toBlockPos())) return
            }
        }
        val taken = takeCarried(ctx.villager.inventory, arrival.item, minOf(arrival.count, count))
        if (taken.isEmpty) return
        // What the shelf does not take goes back to the villager.
        val walkingShare = taken.copy()
        val overflow = EmeraldOrders.restock(
            ctx.level, arrival.shelf, arrival.customer?.station?.toBlockPos() ?: ctx.station,
            arrival.customer?.profession ?: ctx.profession, taken,
        ) { ctx.villager.inventory.addItem(it) }
        if (!overflow.isEmpty) giveBack(ctx, overflow)
        // It was delivered if the shelf took any of it.
        if (arrival.customer != null && overflow.count < walkingShare.count) {
            Moments.delivered(ctx.level, ctx.villager, ctx.profession, arrival.customer, arrival.shelf, walkingShare)
        }
    }

    /**
     * Puts one carried stack of the item onto the shelf, if the shelf has a free slot.
     */
    private fun deliverOneNow(ctx: WorkContext, arrival: Arrival.DeliverOne) {
        // Only the first stack of the item goes; its slot is emptied before the insert, and any
        // overflow is returned to the inventory or dropped.
        val slot = ctx.villager.inventory.items.indexOfFirst { it.`is`(arrival.item) }
        if (slot < 0) return
        val queuedStack = ctx.villager.inventory.getItem(slot)
        val free = ShelfAccess.snapshot(ctx.level, arrival.shelf)?.freeSlots ?: return
        if (free == 0) return
        ctx.villager.inventory.setItem(slot, ItemStack.EMPTY)
        val walkingShare = queuedStack.copy()
        val overflow = ShelfAccess.insert(ctx.level, arrival.shelf, queuedStack)
        if (!overflow.isEmpty) giveBack(ctx, overflow)
        // Unlike a customer delivery, this counts as delivered only when the shelf took the whole
        // stack.
        if (overflow.isEmpty) {
            Moments.delivered(ctx.level, ctx.villager, ctx.profession, null, arrival.shelf, walkingShare)
        }
    }

    /**
     * Takes up to `count` matching items out of the inventory as one stack; the rest stays where it
     * was.
     */
    internal fun takeCarried(inventory: SimpleContainer, item: Item, count: Int): ItemStack = takeCarried(inventory, count) { it.`is`(item) }

    internal fun takeCarried(inventory: SimpleContainer, kind: ItemKind, count: Int): ItemStack = takeCarried(inventory, count) { it.isKind(kind) }

    private fun takeCarried(inventory: SimpleContainer, count: Int, wanted: (ItemStack) -> Boolean): ItemStack {
        var taken = ItemStack.EMPTY
        for (i in 0 until inventory.containerSize) {
            // Stops as soon as the requested count is gathered.
            if (taken.count >= count) break
            val stack = inventory.getItem(i)
            if (stack.isEmpty || !wanted(stack)) continue
            when {
                // The first matching stack fixes the components; later stacks of the same kind
                // with other components are passed over. Taking 10 from stacks of 6 and 7 alike
                // gives 6, then 4, leaving 3 in the second slot.
                taken.isEmpty -> taken = stack.split(count)
                ItemStack.isSameItemSameComponents(taken, stack) ->
                    taken.grow(stack.split(count - taken.count).count)
                else -> continue
            }
        }
        // Marked changed only when something was actually taken out.
        if (!taken.isEmpty) inventory.setChanged()
        return taken
    }

    /**
     * Opens the chest and moves what may be deposited into it. A chest that would not open, or that
     * could not take everything, is skipped for [FULL_RETRY_TICKS].
     */
    private fun depositInto(ctx: WorkContext, chest: BlockPos) {
        // A chest that does not open is skipped like a full one.
        val container = ContainerUse.opened(ctx.level, chest, ctx.villager) ?: run {
            ctx.worker.skipUntil[chest] = ctx.now + FULL_RETRY_TICKS
            return
        }
        if (moveDepositable(ctx, container)) {
            VillageAdvancements.award(ctx.level, VillageAdvancement.OUT_OF_THE_WAY, ctx.villager)
        }

        // A chest left with anything still depositable is skipped for a while, even if it took
        // some; only an emptied load clears the blocked state.
        if (depositable(ctx).isNotEmpty()) ctx.worker.skipUntil[chest] = ctx.now + FULL_RETRY_TICKS
        else ctx.worker.storageBlocked = false
    }

    /**
     * Deposits into the bound chests other than the armory, then into the station's own container.
     */
    private fun depositAtStation(ctx: WorkContext) {
        // Armory chests are never deposited into, and a chest is only opened when something was
        // moved into it.
        for (chest in ctx.binding.chests.filter { it.role != ChestRole.ARMORY }) {
            val pos = chest.pos.toBlockPos()
            val container = Containers.at(ctx.level, pos) ?: continue
            if (moveDepositable(ctx, container)) ContainerUse.opened(ctx.level, pos, ctx.villager)
        }
        stationContainer(ctx)?.let {
            if (moveDepositable(ctx, it)) ContainerUse.opened(ctx.level, ctx.station, ctx.villager)
        }
    }

    /**
     * Moves what may be deposited from the villager into `container`, leaving what the job keeps.
     * Returns whether anything actually left the inventory.
     */
    private fun moveDepositable(ctx: WorkContext, container: Container): Boolean {
        val inventory = ctx.villager.inventory
        var moved = false
        // What the job keeps of an item is taken from the first stacks of it. Keeping 5 with
        // stacks of 3 and 4: the 3 stays whole, the 4 keeps 2 and offers 2 to the container.
        val keepBudget = HashMap<Item, Int>()
        for (i in 0 until inventory.containerSize) {
            val stack = inventory.getItem(i)
            if (stack.isEmpty || !isDepositable(ctx, stack)) continue
            // What the job keeps of an item is taken from the first stacks of it.
            val keep = keepBudget.getOrPut(stack.item) { ctx.job.keeps(ctx, stack.item) }
            val staying = minOf(keep, stack.count)
            keepBudget[stack.item] = keep - staying
            if (staying == stack.count) continue

            val transfer = stack.copyWithCount(stack.count - staying)
            val rejected = Containers.insert(container, transfer)
            // Counts as moved if the container took any part of the transfer.
            if (rejected.count != transfer.count) moved = true
            // The slot is rewritten with what was kept plus what the container rejected, so
            // nothing is lost when the container fills partway.
            inventory.setItem(i, stack.copyWithCount(staying + rejected.count))
        }
        return moved
    }

    /** Whether a carried stack may go into storage. */
    private fun isDepositable(ctx: WorkContext, stack: ItemStack): Boolean {
        if (ctx.job.reserves(ctx, stack)) return false
        // Stacks the job holds are never deposited.
        if (ctx.job.holds(stack)) return false
        if (awaitingLoad(ctx, stack)) return false
        return true
    }

    /** Fuel that a nearby order is waiting for stays carried. */
    private fun awaitingLoad(ctx: WorkContext, stack: ItemStack): Boolean =
        Furnaces.fuel(stack) && ordersFor(ctx, stack.getKind()).isNotEmpty()

    /** What the villager would deposit: each depositable stack less what the job keeps of its item. */
    private fun depositable(ctx: WorkContext): List<ItemStack> {
        // Same keep budget as moveDepositable, so what is planned for storage matches what is
        // later moved.
        val remaining = HashMap<Item, Int>()
        return ctx.villager.inventory.items.filter { !it.isEmpty && isDepositable(ctx, it) }
            .mapNotNull { stack ->
                val keep = remaining.getOrPut(stack.item) { ctx.job.keeps(ctx, stack.item) }
                val staying = minOf(keep, stack.count)
                remaining[stack.item] = keep - staying
                if (staying == stack.count) null else stack.copyWithCount(stack.count - staying)
            }
    }

    /**
     * The storage at the station: bound chests other than the armory that have room, whether a
     * terminal chest is bound, and whether the station's own container has room.
     */
    private fun stationStorage(ctx: WorkContext, depositable: List<ItemStack>): StationStorage {
        val chests = ctx.binding.chests.filter { it.role != ChestRole.ARMORY }
        val usable = chests
            .filter { chest ->
                Containers.at(ctx.level, chest.pos.toBlockPos())?.let { roomFor(it, depositable) } ?: false
            }
            .map { it.pos }
        return StationStorage(
            usable,
            chests.any { it.role == ChestRole.TERMINAL },
            // `null` when the station has no container.
            stationContainer(ctx)?.let { roomFor(it, depositable) },
        )
    }

    /** The station block's own container, if the station is one of the container workstations. */
    private fun stationContainer(ctx: WorkContext): Container? =
        if (ctx.level.getBlockState(ctx.station).`is`(VawTags.WORKSTATION_CONTAINERS)) Containers.at(ctx.level, ctx.station)
        else null

    /**
     * Room for any one of the stacks is enough to count the container as having room.
     */
    private fun roomFor(container: Container, stacks: List<ItemStack>): Boolean =
        stacks.any { Containers.hasRoomFor(container, it) }

    private fun giveBack(ctx: WorkContext, stack: ItemStack) {
        val overflow = ctx.villager.inventory.addItem(stack)
        if (!overflow.isEmpty) ctx.villager.spawnAtLocation(ctx.level, overflow) // drop, never lose
    }

    private fun finishMaking(ctx: WorkContext, task: Task.Make) {
        // The task is cleared and the next decision made due before the checks, so a failed make
        // simply leads to deciding again.
        ctx.worker.task = null
        ctx.worker.nextDecision = ctx.now
        // Re-checked: the inventory may have filled while making.
        if (!task.asTool && !ctx.villager.inventory.canAddItem(task.result)) return
        // The result must fit before consume runs, so ingredients are not spent on something that
        // cannot be kept; a false return from consume makes nothing.
        if (!task.consume()) return
        // A tool is only worked with when there is no working tool yet; otherwise it is carried.
        if (task.asTool && Tools.working(ctx.villager).isEmpty) {
            Tools.setWorking(ctx.villager, task.result)
        } else {
            val made = task.result.copy().also { enchantFromShelf(ctx, it) }
            giveBack(ctx, made)
        }
    }

    /** Enchants `made` from a fitting enchanted book on the villager's shelf, using the book up. */
    private fun enchantFromShelf(ctx: WorkContext, made: ItemStack) {
        if (Requirements.enchantableFor(ctx.profession).none { made.matches(it) }) return
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return
        // Only the first fitting book is used, and only one of it is removed; its enchantments
        // replace any on the made item.
        val book = (0 until shelf.containerSize).firstOrNull { slot ->
            shelf.getItem(slot).`is`(Items.ENCHANTED_BOOK) && EnchantedBooks.fits(shelf.getItem(slot), made)
        } ?: return
        val enchantments = shelf.getItem(book).get(DataComponents.STORED_ENCHANTMENTS) ?: return
        EnchantmentHelper.setEnchantments(made, enchantments)
        shelf.removeItem(book, 1)
    }

    // ---- Catching -------------------------------------------------------------------------------

    private fun continueFollow(ctx: WorkContext, task: Task.Follow) {
        val animal = (ctx.level.getEntity(task.animal) as? LivingEntity)?.takeIf { it.isAlive }
        // A missing or dead animal ends the follow.
        if (animal == null) { stopWalking(ctx.villager, ctx.worker); ctx.worker.nextDecision = ctx.now; return }

        if (Butchery.canReach(ctx.level, ctx.villager, animal)) {
            stopWalking(ctx.villager, ctx.worker)
            ctx.worker.nextDecision = ctx.now
            // A trade whose entity is not a wandering trader ends the follow without anything
            // happening.
            if (task.arrival is Arrival.Trade) (animal as? WanderingTrader)?.let { Trading.trade(ctx, it) }
            else arrive(ctx, task.arrival)
            return
        }
        // Timeouts measure the road, not the clock.
        val distance = ctx.villager.position().distanceTo(animal.position())
        // The same one-block progress rule as for walks, measured from villager to animal.
        if (distance < ctx.worker.walkClosest - 1) {
            ctx.worker.walkClosest = distance
            ctx.worker.walkProgressAt = ctx.now
        }
        if (ctx.now - ctx.worker.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            // Stored as an immutable key, so the skipped position stays fixed as the animal moves
            // on.
            ctx.worker.skipUntil[animal.blockPosition().immutable()] = ctx.now + CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS)
            stopWalking(ctx.villager, ctx.worker); ctx.worker.nextDecision = ctx.now; return
        }
        // Set every tick without the change check, since the animal's position keeps moving; the
        // transport pace is not applied here.
        ctx.villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(animal.blockPosition(), WALK_SPEED, 1))
    }

    // ---- Fishing ------------------------------------------------------------------------------

    /** Waits by the water, and reels in once the catch is due. */
    private fun continueFishing(ctx: WorkContext, task: Task.Fish) {
        // Leaving the stand or ending the shift abandons fishing without a catch.
        if (!ctx.worker.working || !near(ctx.villager, task.spot.stand, STATION_REACH)) {
            stopWalking(ctx.villager, ctx.worker); return
        }
        // Facing the water is what makes this read as fishing rather than loitering.
        ctx.villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(task.spot.water))
        hold(ctx, task.spot.stand)
        // Until the catch is due the villager only holds at the stand facing the water.
        if (ctx.now < task.nextCatch) return
        stopWalking(ctx.villager, ctx.worker)
        ctx.worker.nextDecision = ctx.now
        Fisherman.reelIn(ctx, task.spot)
    }
}
