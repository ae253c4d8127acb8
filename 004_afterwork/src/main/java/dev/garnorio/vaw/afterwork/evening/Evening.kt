package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.afterwork.logic.SetPlaces
import dev.garnorio.vaw.afterwork.logic.TableFacing
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.brain.Drivers
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.BlockSeats
import dev.garnorio.vaw.world.Seats
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * The evening of an adult villager: meals at campfires and tables, sharing and collecting food,
 * cooking and lighting fires, and tidying up around bedtime and on waking.
 *
 * Evening is what villagers do when the workday stops: gather at bells,
 * jukeboxes and campfires, rest on seats, or eat at tables.
 *
 * Each active villager follows one plan at a time — gathering at a point,
 * resting, having dinner, or lighting up — and works through that plan
 * until it's done, then rolls a fresh one.
 */
object Evening {

    /**
     * Keyed by villager UUID, so each villager has at most one state and one plan.
     * Entries are made only on ticks that run the evening or bedtime, and stay until forget or
     * clear.
     */
    private val states = HashMap<UUID, State>()

    /** Test-only switch for gathering. */
    @Volatile
    var gatherForTesting: Boolean = false

    /** Test-only switch: leisure rolls follow a plain counting sequence. */
    @Volatile
    var evenDiceForTesting: Boolean = false

    /** Lets every idle check start a break instead of only half of them. */
    @Volatile
    var breakForTesting = false

    /** Activities during which the evening does not run. */
    private val QUIET = listOf(Activity.REST, Activity.PANIC, Activity.HIDE, Activity.PRE_RAID, Activity.RAID)

    private const val LOOK_TICKS = 40L
    private const val DINER_REACH = 3
    private const val THROWN_TICKS = 100
    private const val LEFTOVER_TICKS = 200
    private const val TURN_TICKS = 200
    private const val BAND_BLOCKS = 4.0
    private const val POCKET_TICKS = 20L
    private const val HEAL_TICKS = 10L
    private const val BREAK_GAP = 2400L
    private const val BREAK_CHANCE = 0.5F
    private const val BREAK_TICKS = 600L
    private const val ROUND_TICKS = 1200L
    private const val ARRIVE_ON_SQUARE = 0.8
    private const val RETRY_TICKS = 100L
    private const val ABOUT = 8
    private const val ABOUT_HEIGHT = 3.0
    private const val GATHER_TICKS = 600L
    private const val STAND_TICKS = 200L
    private const val PLAY_REACH = 2.0
    private const val STORE_REACH = 2.0
    private const val REST_TICKS = 600L
    private const val ARRIVAL_HEIGHT = 1.5
    private const val SET_REACH = 2.0
    private const val SEAT_REACH = 1.5
    private const val SERVE_TICKS = 10L
    private const val WAIT_TICKS = 1200L
    private const val SKIP_TICKS = 2400L
    private const val TAKEN_TICKS = 200L
    private const val STEP_OFF = 1.5
    private const val STEP_OFF_BLOCKS = 2
    private const val COOK_REACH = 2.5
    private const val SPEED = 0.5F

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        // Babies run only their own routine, without the fire check or any state here.
        if (villager.isBaby) {
            Children.onServerAiStep(villager, level)
            return
        }
        FiresOut.look(villager, level)

        val now = level.gameTime
        val state = states[villager.uuid]
        if (state != null) heal(villager, now, state)

        // After sleeping through the night, store things away on waking.
        if (state != null) {
            val clock = level.overworldClockTime
            // Long.MIN_VALUE marks that no clock has been read yet, so the first tick never counts
            // as having slept through.
            if (state.clock != Long.MIN_VALUE && EveningHours.sleptThrough(state.clock, clock)) {
                state.storeOnWaking = true
            }
            // Recorded every tick so the next tick compares against this reading.
            state.clock = clock
        }

        if (!seats(state?.plan) && !Drivers.hasVillager(villager, level)) Poses.standUp(villager)

        // Mid-meal above all else.
        state?.let { st ->
            if (st.eatingUntil >= 0L) {
                // A meal ends when its time runs out or the villager falls asleep; -1 marks no
                // meal.
                if (now < st.eatingUntil && !villager.isSleeping) {
                    keepPlace(villager, level, st)
                    Eating.tick(villager, level, st.eatingUntil)
                    // Arrived at a fire with no next piece lined up: pick one while eating.
                    val dinePlan = st.plan as? Plan.Dine
                    if (dinePlan != null && st.arrived && st.nextPiece.isEmpty) {
                        ownPiece(villager, level, dinePlan)?.let { st.nextPiece = it }
                    }
                    // Nothing else runs on a tick spent eating.
                    return
                } else {
                    st.eatingUntil = -1L
                    st.healing += Eating.finish(villager, level, st.plan is Plan.Table)
                    // A piece lined up for afterwards: eat it now, or pocket it when asleep.
                    if (!st.nextPiece.isEmpty) {
                        val food = st.nextPiece
                        // Cleared before starting it, so the same piece is never eaten twice.
                        st.nextPiece = ItemStack.EMPTY
                        if (!villager.isSleeping) {
                            st.eatingUntil = Eating.start(villager, level, food)
                            st.leaveAfterMeal = true
                            keepPlace(villager, level, st)
                            return
                        }
                        // Asleep, the piece goes back to the inventory rather than being dropped.
                        pocket(villager, level, food)
                    }
                    if (st.leaveAfterMeal) {
                        st.leaveAfterMeal = false
                        leave(villager, st, now)
                    }
                }
            }
        }

        val upLate = upLate(villager, level)

        // Awake and not resting (resting doesn't count while up late), panicking, hiding or raiding.
        if (!villager.isSleeping && !QUIET.any { villager.brain.isActive(it) && (!upLate || it != Activity.REST) }) {
            if (Drivers.hasVillager(villager, level)) {
                if (state != null && state.plan is Plan.Rest) leave(villager, state, now)
                return
            }
            // State is created only once the villager is awake and not in a quiet activity.
            val st = state ?: State().also { states[villager.uuid] = it }
            val duringDay = EveningHours.workingHours(level.overworldClockTime)
            if (!villager.brain.isActive(Activity.WORK) && !duringDay) {
                // Pocket food is eaten only when settled, outside work and working hours.
                if (settled(st) && eatFromPocket(villager, level, st)) return
            }
            // Outside the evening: the chores of waking, the working day and bedtime.
            if (!upLate && !evening(villager, level)) {
                // Each chore returns true when it takes the tick, so at most one runs, in this
                // order; end is reached only when none did.
                if (!EveningHours.night(level.overworldClockTime) && storeOnWaking(villager, level, st)) return
                if (clearOnWaking(villager, level, st)) return
                if (openOnWaking(villager, level, st)) return
                if (duringDay && takeABreak(villager, level, st)) return
                if (EveningHours.night(level.overworldClockTime) && beforeBed(villager, level, st)) return
                end(villager, level, st)
                return
            }
            st.onBreak = false
            takeUpThrown(villager, level, st)
            // Baking happens once, on the first evening tick, since inEvening is set right after.
            if (!st.inEvening) Cooks.bake(villager, level)
            st.inEvening = true
            // Being in the evening cancels any pending round and storing on waking.
            st.roundNight = Long.MIN_VALUE
            st.storeOnWaking = false

            // At ease: a fire to fill, a hungry villager to feed, or leftovers to collect come first.
            if (atEase(st.plan) && now % LOOK_TICKS == 0L) {
                val fire = fireToFill(villager, level, Campfires.near(level, villager.blockPosition(), range()))
                if (fire != null) {
                    leave(villager, st, now)
                    start(villager, level, st, Plan.Cook(fire))
                    return
                }
                hungryToFeed(villager, level)?.let { hungry ->
                    leave(villager, st, now)
                    start(villager, level, st, Plan.Share(hungry.uuid))
                    return
                }
                val fires = Campfires.near(level, villager.blockPosition(), range())
                leftover(villager, level, st, fires, Breeding.hungry(Foods.foodLevel(villager)), villager.blockPosition(), range())
                    ?.let { plan ->
                        leave(villager, st, now)
                        start(villager, level, st, plan)
                        return
                    }
            }

            val p = st.plan
            when (p) {
                null -> if (now >= st.nextLook) {
                    // The next look comes 40 to 79 ticks later, so villagers don't all choose on
                    // the same tick.
                    st.nextLook = now + LOOK_TICKS + villager.random.nextInt(40)
                    choose(villager, level, st)
                }
                is Plan.Dine -> dine(villager, level, st, p)
                is Plan.Table -> table(villager, level, st, p)
                is Plan.SetTables -> setTables(villager, level, st, p)
                is Plan.ShareWithChef -> shareWithChef(villager, level, st, p)
                is Plan.Store -> if (p.only != null) store(villager, level, st, p) else leave(villager, st, now)
                is Plan.Cook -> cook(villager, level, st, p)
                is Plan.Throw -> throwTo(villager, level, st, p)
                is Plan.Share -> share(villager, level, st, p)
                is Plan.Light -> light(villager, level, st, p)
                is Plan.LightUp -> lightUp(villager, level, st, p)
                is Plan.Collect -> collect(villager, level, st, p)
                is Plan.Rest -> rest(villager, level, st, p)
                is Plan.Gather -> gather(villager, level, st, p)
                // The remaining plans are simply left.
                else -> leave(villager, st, now)
            }
            return
        }

        // Resting outside the evening still gets its bedtime chores.
        if (!villager.isSleeping && villager.brain.isActive(Activity.REST)
                    && !Drivers.hasVillager(villager, level)) {
            val st = state ?: State().also { states[villager.uuid] = it }
            if (beforeBed(villager, level, st)) return
        }
        // Asleep or quiet: whatever plan is running is ended.
        if (state != null) end(villager, level, state)
    }

    /** Hungry with no food on them: pick up edible food another villager threw nearby. */
    private fun takeUpThrown(villager: Villager, level: ServerLevel, st: State) {
        if (!villager.isSleeping && Breeding.hungry(Foods.foodLevel(villager)) && !carriesFood(villager, level)) {
            val collecting = (st.plan as? Plan.Collect)?.item
            // Only edible food thrown by another villager within 1.5 blocks, and never the item
            // the own Collect plan is after.
            FoodOnTheGround.near(level, villager.position(), 1.5).firstOrNull {
                val thrower = it.owner
                thrower is Villager && thrower !== villager && it.uuid != collecting && Foods.eats(villager, it.item)
            }?.let { FoodOnTheGround.take(villager, it) }
        }
    }

    fun describe(villager: Villager): String =
        states[villager.uuid]?.let { "${it.plan} arrived=${it.arrived}" } ?: "no state"

    fun isEating(villager: Villager): Boolean = Eating.eating(villager).isEmpty().not()

    fun diningAt(villager: Villager): BlockPos? = (states[villager.uuid]?.plan as? Plan.Dine)?.campfire
    fun diningSide(villager: Villager): Int? = (states[villager.uuid]?.plan as? Plan.Dine)?.side

    /** Where they are waiting at, once they have got there. */
    fun waitingAt(villager: Villager): BlockPos? =
        states[villager.uuid]?.takeIf { it.arrived }?.plan?.let { (it as? Plan.Dine)?.campfire }

    fun seatedAtTable(villager: Villager): BlockPos? =
        states[villager.uuid]?.takeIf { it.arrived }?.plan?.let { (it as? Plan.Table)?.surface }

    fun forget(villager: Villager) { states.remove(villager.uuid) }
    fun clear() = states.clear()

    /** No trading while this villager or its interaction partner is on the way to a plan. */
    fun keepsFromTrade(villager: Villager): Boolean {
        // A partner that is not a villager counts as no partner.
        val partner = villager.brain.getMemory(MemoryModuleType.INTERACTION_TARGET).orElse(null) as? Villager
        // && binds tighter than ||: the partner matters only when it exists.
        return onTheWay(villager) || partner != null && onTheWay(partner)
    }

    private fun onTheWay(villager: Villager): Boolean {
        val st = states[villager.uuid] ?: return false
        // Gathering doesn't count as being on the way.
        return st.plan != null && st.plan !is Plan.Gather && !st.arrived
    }

    private fun evening(villager: Villager, level: ServerLevel): Boolean =
        EveningHours.evening(villager.brain.isActive(Activity.MEET),
            villager.brain.isActive(Activity.IDLE), level.overworldClockTime)

    fun upLate(villager: Villager, level: ServerLevel): Boolean =
        EveningHours.upLate(level.overworldClockTime, bedtime(villager, level))

    fun bedtime(villager: Villager, level: ServerLevel): Long =
        EveningHours.ownBedtime(villager.uuid.mostSignificantBits xor villager.uuid.leastSignificantBits, level.overworldClockTime)

    /** Fires are only lit outside the night, by the level's clock. */
    private fun mayLight(level: ServerLevel): Boolean = !EveningHours.night(level.overworldClockTime)

    /**
     * Read on every call, so a changed range applies at once.
     */
    private fun range(): Int =
        AfterWorkConfig.get(AfterWorkConfig.AFTER_WORK_RANGE)

    /** Hungry, with bedtime breeding on: eat a spare piece from the inventory, once every 20 ticks. */
    private fun eatFromPocket(villager: Villager, level: ServerLevel, st: State): Boolean {
        if (!AfterWorkConfig.get(AfterWorkConfig.BEDTIME_BREEDING)) return false
        if (!Breeding.hungry(Foods.foodLevel(villager))) return false
        // Staggers villagers across the 20 ticks by uuid hash; floorMod keeps the slot in 0..19
        // even for a negative hash, so a hash of -3 eats on ticks where gameTime % 20 is 17.
        if (level.gameTime % 20L != Math.floorMod(villager.uuid.hashCode(), 20).toLong()) return false
        val slot = pocketFood(villager, level) ?: return false
        val food = villager.inventory.removeItem(slot, 1)
        st.eatingUntil = Eating.start(villager, level, food)
        keepPlace(villager, level, st)
        return true
    }

    /** An inventory slot with food beyond what is carried as cargo or kept for the cook's share. */
    private fun pocketFood(villager: Villager, level: ServerLevel): Int? {
        val keep = Cooks.share(villager, level)
        val farmer = Cooks.isFarmer(villager)
        return with(villager.inventory) {
            (0 until containerSize).firstOrNull {
                val stack = getItem(it)
                ((stack.`is`(ItemTags.VILLAGER_PICKS_UP) && Foods.isFood(stack))
                        || Foods.readyToEat(level, stack)) && Foods.eats(villager, stack)
                        && (!farmer || Cooks.grown(stack))
                        && countItem(stack.item) > Cargo.count(villager, stack.item) + (keep[stack.item] ?: 0)
            }
        }
    }

    private fun unemployed(villager: Villager): Boolean =
        villager.villagerData.profession().`is`(VillagerProfession.NONE)

    private fun gather(villager: Villager, level: ServerLevel, state: State, plan: Plan.Gather) {
        val now = level.gameTime
        // The plan ends at its time limit or as soon as the point stops qualifying.
        if (now >= plan.until || !Gathering.stillAPoint(level, plan.point, !state.onBreak)) {
            rollAgain(villager, level, state, now)
            return
        }
        // Start the music when standing by a jukebox before night falls.
        if (!state.onBreak && !EveningHours.night(level.overworldClockTime)
            && level.getBlockState(plan.point).`is`(Blocks.JUKEBOX)
            && maxOf(abs(villager.blockX - plan.point.x), abs(villager.blockZ - plan.point.z)) <= 3
        ) Jukeboxes.startMusic(level, plan.point)
        // Light an unlit campfire within reach, when lighting is allowed.
        if (!state.onBreak && mayLight(level) && !Campfires.isLit(level, plan.point)
            && level.getBlockState(plan.point).`is`(BlockTags.CAMPFIRES)
            && Campfires.withinReach(villager, plan.point)
        ) Campfires.light(level, plan.point, villager)
        // Bells and jukeboxes take a limited crowd; overflow and sides are not counted.
        val quota = if (plan.overflow || plan.side != null) null else when {
            level.getBlockState(plan.point).`is`(Blocks.BELL) -> AfterWorkConfig.get(AfterWorkConfig.BELL_GATHERERS)
            level.getBlockState(plan.point).`is`(Blocks.JUKEBOX) -> AfterWorkConfig.get(AfterWorkConfig.MUSIC_GATHERERS)
            else -> null
        }

        if (plan.overflow) {
            // Each villager reconsiders once every two seconds, in its own slot.
            val slot = Math.floorMod(villager.uuid.hashCode(), 40).toLong()
            if (now % 40L == slot
                && maxOf(abs(villager.blockX - plan.point.x), abs(villager.blockZ - plan.point.z)) <= 3
                && Gathering.last(level, plan.point, villager)
            ) {
                val mine = Gathering.about(level, plan.point, villager) + 1
                val elsewhere = (Jukeboxes.music(level, villager.blockPosition(), range())
                    + Gathering.bells(level, villager.blockPosition(), range())) - plan.point
                // With mine = about + 1 for this villager, another point must be at least two
                // lower. With 4 others here (mine = 5) and 3 there, moving leaves 4 and 4, so the
                // move never pays off in reverse and villagers don't bounce between points.
                if (elsewhere.any { Gathering.about(level, it, villager) + 2 <= mine }) {
                    // A less crowded point nearby.
                    rollAgain(villager, level, state, now)
                    return
                }
            }
        }
        if (quota != null) {
            val slot = Math.floorMod(villager.uuid.hashCode(), 40).toLong()
            if (now % 40L == slot
                && maxOf(abs(villager.blockX - plan.point.x), abs(villager.blockZ - plan.point.z)) <= 3
                && Gathering.ahead(level, plan.point, villager) >= quota
            ) {
                rollAgain(villager, level, state, now)
                return
            }
        }
        val side = plan.side
        if (side == null) { standAbout(villager, level, state, plan.point); return }
        if (Gathering.freeSides(level, plan.point, villager).contains(side)) {
            villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(plan.point))
            // Until the walk reports arrival nothing else happens this tick. A failed walk leaves
            // the point.
            if (!walk(villager, level, state, side, plan.point, 0.6, false, { leave(villager, state, now) })) return
            hold(villager, side, plan.point)
        } else {
            // The side is no longer free.
            leave(villager, state, now)
            return
        }
    }

    /**
     * Being at a point is not standing on it: villagers pick a spot around
     * it, looking at it, and hold that spot for a while before picking the
     * next one.
     */
    private fun standAbout(villager: Villager, level: ServerLevel, state: State, point: BlockPos) {
        val now = level.gameTime
        val spot = if (state.standAt != null && now < state.standUntil) state.standAt!!
        else {
            // With no spot around the point, nothing is done this tick.
            val next = Gathering.spotAround(level, point, villager.random) ?: return
            state.standAt = next
            // Ten to twenty seconds at it, then move on.
            state.standUntil = now + 200L + villager.random.nextInt(200)
            // Progress tracking restarts for the new spot, so an earlier walk's best distance
            // doesn't count against it.
            state.walkClosest = Double.MAX_VALUE
            state.walkProgressAt = now
            next
        }
        villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(point))
        // If the walk fails, the spot is dropped and a new one is picked next tick.
        if (!walk(villager, level, state, spot, point, 1.0, false, { state.standAt = null })) return
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(spot, 0.5f, 0))
    }

    /**
     * A leisure dice roll. Normally it's the villager's own random; in
     * tests it's the next value of a plain counting sequence.
     */
    private fun leisureRoll(villager: Villager, state: State, count: Int): Int = if (evenDiceForTesting) {
        // The counter is kept per villager and shared by every roll. With count 3 it yields 0, 1,
        // 2, 0, ….
        state.leisureRolls++ % count
    } else {
        villager.random.nextInt(count)
    }

    /** The point the villager is gathering at right now, if any. */
    fun gatheringAt(villager: Villager): BlockPos? =
        (states[villager.uuid]?.plan as? Plan.Gather)?.point

    /** The light the villager is on its way to light, if any. */
    fun lightingUp(villager: Villager): BlockPos? =
        (states[villager.uuid]?.plan as? Plan.LightUp)?.light

    /**
     * Rest for a while at a free place nearby; false when there is none.
     */
    private fun restAWhile(
        villager: Villager, level: ServerLevel, state: State,
        until: Long = level.gameTime + 600 + villager.random.nextInt(600),
        toEat: Boolean = false, onBreak: Boolean = false,
    ): Boolean {
        val place = findRest(villager, level, state, onBreak) ?: return false
        start(villager, level, state, restAt(villager, level, place, until, toEat))
        return true
    }

    /**
     * Picks a place to rest around the villager, skipping avoided seats and
     * weighing seats by the food on the tables beside them.
     */
    private fun findRest(
        villager: Villager, level: ServerLevel, state: State, onBreak: Boolean = false,
        roll: Double? = null,
    ): Resting.Place? {
        val now = level.gameTime
        val hungry = Breeding.hungry(Foods.foodLevel(villager))
        val beside = HashMap<BlockPos, List<BlockPos>>()
        // skipped and weight both ask for the tables beside a seat, so each seat is looked up once
        // per search.
        val setAt: (BlockPos) -> List<BlockPos> = { seat -> beside.getOrPut(seat) { Tables.setAt(level, seat) } }
        // && binds tighter than ||, so on a break only seats with a table beside them are skipped,
        // alongside seats the state avoids.
        val skipped: (BlockPos) -> Boolean = { seat -> state.skipped(seat, now) || onBreak && setAt(seat).isNotEmpty() }
        val weight: (BlockPos) -> Double = { seat ->
            if (hungry && setAt(seat).any { surface ->
                    Tables.portionOn(level, surface)?.let { Foods.eats(villager, it) } == true
                }) 4.0
            else 2.0
        }
        // A given roll replaces the random draw with a fixed value, so tests get a repeatable
        // pick.
        return if (roll == null) Resting.find(
            villager, level, range(),
            skipped, weight,
        ) else Resting.find(
            villager, level, range(), skipped,
            weight,
            { roll },
        )
    }

    /** Where a villager would settle for a breather at this roll — see [findRest]. */
    fun restingPlaceForTesting(villager: Villager, roll: Double): Resting.Place? {
        val level = villager.level() as ServerLevel
        // Creates and keeps a state for a villager seen only by tests.
        return findRest(villager, level, states.getOrPut(villager.uuid) { State() }, roll = roll)
    }

    private fun restAt(villager: Villager, level: ServerLevel, place: Resting.Place, until: Long, toEat: Boolean = false): Plan {
        // A seat at a table with food the villager eats becomes dinner.
        if (place.kind == Resting.Kind.SEAT || place.kind == Resting.Kind.CHAIR) for (surface in Tables.setAt(level, place.spot)) {
            val portion = Tables.portionOn(level, surface) ?: continue
            if (!Foods.eats(villager, portion)) continue
            // A null dinner seat moves on to the next table surface. With no usable table the
            // place becomes a plain rest, and the plan keeps toEat.
            return Plan.Table(surface, Resting.dinnerSeat(level, place.spot, surface, villager)
                ?: continue, until)
        }
        return Plan.Rest(place, until, toEat)
    }

    /** Whether the plan is a leisurely one: resting, gathering, or a table with a time limit. */
    private fun atEase(plan: Plan?) = plan is Plan.Rest || plan is Plan.Gather || plan is Plan.Table && plan.until != null

    private fun rest(villager: Villager, level: ServerLevel, state: State, plan: Plan.Rest) {
        val now = level.gameTime
        val place = plan.place
        if (now >= plan.until) { rollAgain(villager, level, state, now); return }
        // A rest to eat is pointless once seated, hungry and with nothing to eat.
        if (plan.toEat && state.arrived && !isEating(villager)) {
            if (Breeding.hungry(Foods.foodLevel(villager)) && pocketFood(villager, level) == null) {
                leave(villager, state, now); return
            }
        }
        // Seats and leans with a seat entity are ridden.
        val riding = place.seat != null && (place.kind == Resting.Kind.SEAT || place.kind == Resting.Kind.LEAN)
        // The checks before arrival run on every tick until the villager is seated. Any spot taken
        // on the way abandons it.
        if (!state.arrived) {
            if (place.headSpot != null && !Resting.blockFree(level, place.headSpot, villager)) {
                takenOnTheWay(villager, level, state, place.spot, now); return
            }
            if (place.seat == null && !Resting.blockFree(level, place.spot, villager)) {
                takenOnTheWay(villager, level, state, place.spot, now); return
            }
            if (place.seat != null) {
                val seat = Resting.seatEntity(level, place.seat, villager) ?: run {
                    takenOnTheWay(villager, level, state, place.spot, now); return
                }
                // A paired place needs both seat entities free.
                if (place.other != null && Resting.seatEntity(level, place.other, villager) == null) {
                    takenOnTheWay(villager, level, state, place.spot, now); return
                }
                if (riding) {
                    if (!walk(villager, level, state, seat.blockPosition(), seat.blockPosition(), 1.5, true)) return
                    // If mounting fails the rest ends rather than retrying.
                    if (!villager.startRiding(seat)) { leave(villager, state, now); return }
                } else {
                    if (!walk(villager, level, state, place.spot, place.spot, 0.6, false)) return
                }
            } else {
            if (place.kind == Resting.Kind.CHAIR && !toSeatBlock(villager, level, state, place.spot, place.spot)) return
            if (place.kind != Resting.Kind.CHAIR && !walk(villager, level, state, place.spot, place.spot, 0.6, false)) return
            if (place.kind == Resting.Kind.CHAIR && !BlockSeats.sitOn(level, villager, place.spot)) {
                leave(villager, state, now); return
            }
            // After arriving on foot, the spot must still be free or the villager leaves.
            if (place.headSpot != null && !Resting.blockFree(level, place.spot, villager)) {
                leave(villager, state, now); return
            }
            }
            // Set once, so the arrival checks above never run again for this plan.
            state.arrived = true
            Poses.sitDown(villager, level, place)
        }
        if (riding) {
            // Off the seat entity means the rest is over.
            if (!Resting.isSeat(villager.vehicle)) { leave(villager, state, now); return }
            if (place.kind != Resting.Kind.LEAN) return  // a plain seat needs nothing more
            val cushion = place.other
            if (cushion == null || !Resting.cushionThere(level, cushion)) { leave(villager, state, now); return }
            // A lean needs its cushion. Navigation is stopped so nothing pulls the villager off
            // the seat.
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.navigation.stop()
            Poses.face(villager, place)
            return
        }
        if (place.kind == Resting.Kind.CHAIR) {
            // Still on our block seat, and the chair is still there.
            if (!BlockSeats.isOurs(villager.vehicle) || !level.getBlockState(place.spot).`is`(Resting.SEAT_BLOCKS)) {
                leave(villager, state, now); return
            }
            Poses.face(villager, place)
            return
        }
        // The cushions or the seat block must still be there.
        if (place.seat != null) {
            if (!(Resting.cushionThere(level, place.seat!!)
                    && (place.other == null || Resting.cushionThere(level, place.other))
                )) {
                leave(villager, state, now); return
            }
        } else if (!level.getBlockState(place.spot).`is`(Resting.SEAT_BLOCKS)) {
            leave(villager, state, now); return
        }
        // Hold the spot so the villager doesn't drift off it.
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(place.spot, 0.5f, 0))
        Poses.face(villager, place)
    }

    /**
     * Dinner: the first nearby table with food the villager eats and a free
     * dinner seat beside it. Seats being avoided are passed over.
     */
    private fun tableFor(villager: Villager, level: ServerLevel, state: State): Plan.Table? {
        val now = level.gameTime
        // The first table in surface order with edible food and a free seat wins. No weighing is
        // done here.
        for (surface in Tables.surfaces(level, villager.blockPosition())) {
            val portion = Tables.portionOn(level, surface) ?: continue
            if (!Foods.eats(villager, portion)) continue
            val place = Tables.seatsAt(level, surface).filterNot { state.skipped(it, now) }
                .firstNotNullOfOrNull { Resting.dinnerSeat(level, it, surface, villager) }
            // No until is given, so this dinner does not count as at ease.
            if (place != null) return Plan.Table(surface, place)
        }
        return null
    }

    private fun table(villager: Villager, level: ServerLevel, state: State, plan: Plan.Table) {
        val now = level.gameTime
        val place = plan.place
        val until = plan.until

        // A timed plan picks a new plan once its hour is up.
        if (until != null && now >= until) {
            rollAgain(villager, level, state, now)
            return
        }

        if (!state.arrived) {
            // Each branch yields whether sitting worked: startRiding's result or sitOn's.
            val sat = if (place.seat != null) {
                val seatEntity = Resting.seatEntity(level, place.seat, villager) ?: run {
                    takenOnTheWay(villager, level, state, place.spot, now)
                    return
                }
                // walk returns false until the villager is there; the plan tries again next tick.
                if (!walk(villager, level, state, seatEntity.blockPosition(), place.spot, 1.5, true)) {
                    return
                }
                villager.startRiding(seatEntity)
            } else {
                if (!Resting.blockFree(level, place.spot, villager)) {
                    takenOnTheWay(villager, level, state, place.spot, now)
                    return
                }
                if (!toSeatBlock(villager, level, state, place.spot, place.spot)) {
                    return
                }
                BlockSeats.sitOn(level, villager, place.spot)
            }
            if (!sat) {
                leave(villager, state, now)
                return
            }
            state.arrived = true
            Poses.sitUp(villager, place)
        }
        // A diner who has left the seat since arriving ends the plan.
        if (!Resting.isSeat(villager.vehicle) && !BlockSeats.isOurs(villager.vehicle)) {
            leave(villager, state, now)
            return
        }
        villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(plan.surface.above()))
        // Without a time limit, a villager who is no longer hungry gets up.
        if (until == null && !Breeding.hungry(Foods.foodLevel(villager))) {
            leave(villager, state, now)
            return
        }

        val meal = Tables.portionOn(level, plan.surface)?.takeIf { Foods.eats(villager, it) }
        if (meal == null) {
            // A timed plan keeps waiting for food until its hour is up. An untimed one ends as
            // soon as the table is bare.
            if (until == null) {
                leave(villager, state, now)
            }
            return
        }
        val hungry = Breeding.hungry(Foods.foodLevel(villager))
        // Whether to take another portion depends on hunger and on portions already eaten today
        // while well fed.
        if (!SetPlaces.takesAnother(hungry, eatenWellFed(level, state))) {
            return
        }
        val piece = Tables.takePortion(level, plan.surface, villager)
        if (piece == null) {
            leave(villager, state, now)
            return
        }
        // Only portions eaten while not hungry count toward the daily limit.
        if (!hungry) {
            state.wellFedPortions++
        }
        state.eatingUntil = Eating.start(villager, level, piece)
        keepPlace(villager, level, state)
    }

    // Portions this villager ate while not hungry; the count resets each game day.
    private fun eatenWellFed(level: ServerLevel, state: State): Int {
        // Day number from the overworld clock, 24000 ticks a day: 50000 gives day 2. floorDiv
        // keeps a negative clock in the earlier day, so -1 gives day -1, not 0.
        val day = Math.floorDiv(level.overworldClockTime, 24000L)
        if (state.portionsDay != day) {
            state.portionsDay = day
            state.wellFedPortions = 0
        }
        return state.wellFedPortions
    }

    // Keeps a seated diner turned the way their table place faces.
    fun faceTable(villager: Villager) {
        val state = states[villager.uuid] ?: return
        if (!state.arrived) {
            return
        }
        val plan = state.plan as? Plan.Table ?: return
        if (!Resting.isSeat(villager.vehicle) && !BlockSeats.isOurs(villager.vehicle)) {
            return
        }
        val facing = plan.place.facing ?: return
        villager.yRot = facing.toYRot()
        villager.yBodyRot = facing.toYRot()
        // Body and yaw snap to the place's facing; the head goes through TableFacing.head from its
        // current yaw.
        villager.yHeadRot = TableFacing.head(villager.yHeadRot, facing.toYRot())
    }

    private fun setTables(villager: Villager, level: ServerLevel, state: State, plan: Plan.SetTables) {
        val now = level.gameTime
        val round = plan.round
        val step = TableSetting.next(villager, level, round)
        val target = when (step) {
            TableSetting.Step.Take, TableSetting.Step.PutBack -> round.cabinet
            is TableSetting.Step.Clear -> step.surface
            is TableSetting.Step.Collect -> step.at
            is TableSetting.Step.Serve -> step.surface
            TableSetting.Step.Done -> {
                leave(villager, state, now)
                return
            }
        }
        // A new stop gets its own walk budget.
        if (round.step != step) {
            round.step = step
            state.walkClosest = Double.MAX_VALUE
            state.walkProgressAt = now
        }
        val stuck: () -> Unit = {
            // An unreachable stop is skipped; an unreachable cabinet ends the round.
            if (target == round.cabinet) {
                leave(villager, state, now)
            } else {
                round.skipped.add(target)
            }
        }
        if (!walk(villager, level, state, target, target, 2.0, true, stuck)) {
            return
        }
        when (step) {
            TableSetting.Step.Take -> TableSetting.take(villager, level, round)
            is TableSetting.Step.Clear -> TableSetting.clear(villager, level, round, step.surface)
            is TableSetting.Step.Collect -> TableSetting.collect(villager, level, round, step.at)
            is TableSetting.Step.Serve -> TableSetting.serve(villager, level, round, step.surface)
            TableSetting.Step.PutBack -> {
                TableSetting.putBack(villager, level, round)
                // PutBack is the last step. Returning here keeps round.step set after the plan
                // ends.
                leave(villager, state, now)
                return
            }
            TableSetting.Step.Done -> Unit
        }
        // Clearing the step after acting makes the next tick's step count as new even if it equals
        // this one, so every stop starts with a fresh walk budget.
        round.step = null
    }

    private fun start(villager: Villager, level: ServerLevel, state: State, plan: Plan) {
        state.plan = plan
        state.planSince = level.gameTime
        state.arrived = false
        // A fresh plan gets its own walk budget.
        state.walkClosest = Double.MAX_VALUE
        state.walkProgressAt = level.gameTime
        // -1 marks the food deadline as not yet set.
        state.foodDue = -1
    }

    private fun dine(villager: Villager, level: ServerLevel, state: State, plan: Plan.Dine) {
        val now = level.gameTime
        val campfire = plan.campfire
        if (!Campfires.isDinnerCampfire(level, campfire)) {
            giveUp(villager, state, campfire, now)
            return
        }
        val spot = Campfires.sideSpot(campfire, plan.side)
        // A cook dining close to the fire also cooks for the others every 10 ticks.
        val presentDiners = Cooks.isCook(villager) &&
            villager.position().distanceTo(Vec3.atBottomCenterOf(campfire)) <= 3.5
        // The cadence counts from planSince, so it shifts whenever a plan starts or the diner
        // arrives. The cook serves the others and also cooks for itself at its own side.
        if (presentDiners && (now - state.planSince) % 10 == 0L) {
            serve(villager, level, campfire, plan.side)
        }
        if (!state.arrived) {
            // Villagers on a seat are not counted, so this only catches someone standing on the
            // spot.
            val occupant = standingAt(villager, level, spot)
            if (occupant != null) {
                takenOnTheWay(villager, level, state, spot, now)
                return
            }
            // Walk to a seat beside the fire when there is one, else just to the spot.
            val seat = Resting.dinnerSeat(level, spot, campfire, villager)
            val sat = when {
                seat?.seat != null -> walk(villager, level, state, spot, campfire, 1.5, true)
                seat != null -> toSeatBlock(villager, level, state, spot, campfire)
                else -> walk(villager, level, state, spot, campfire, 0.6, false)
            }
            if (!sat) {
                return
            }
            state.arrived = true
            // Restarting planSince on arrival makes the 10- and 40-tick checks and the 1200-tick
            // wait count from arrival, not from setting out.
            state.planSince = now
            val seated = when {
                seat == null -> false
                seat.seat == null -> BlockSeats.sitOn(level, villager, spot)
                else -> {
                    val entity = Resting.seatEntity(level, seat.seat, villager)
                    // If the seat entity is gone, the diner still counts as arrived and is held
                    // standing at the spot.
                    if (entity != null) villager.startRiding(entity) else false
                }
            }
            if (seat != null && seated) {
                Poses.sitDown(villager, level, seat)
            }
        }
        // Standing diners are held at their spot; seated ones look at the fire.
        if (!Resting.isSeat(villager.vehicle) && !BlockSeats.isOurs(villager.vehicle)) {
            hold(villager, spot, campfire)
        } else {
            villager.brain.setMemory(
                MemoryModuleType.LOOK_TARGET,
                BlockPosTracker(campfire),
            )
        }
        // Once there, light the fire if lighting is allowed.
        if (state.arrived && mayLight(level) && !Campfires.isLit(level, campfire)) {
            Campfires.light(level, campfire, villager)
        }

        val slot = Campfires.slotOn(level, campfire, plan.side)
        // A hungry diner picks up edible food that villagers dropped nearby, and every 40 ticks
        // looks for leftovers to collect.
        if (state.arrived && Breeding.hungry(Foods.foodLevel(villager))) {
            val lying = FoodOnTheGround.near(level, villager.position(), 1.5)
                .firstOrNull { it.owner is Villager && Foods.eats(villager, it.item) }
            if (lying != null) {
                FoodOnTheGround.take(villager, lying)
            }
            if ((now - state.planSince) % 40 == 0L) {
                leftover(villager, level, state, listOf(campfire), true, campfire, 3)?.let {
                    // The current plan is ended before the leftover plan replaces it.
                    leave(villager, state, now)
                    start(villager, level, state, it)
                    return
                }
            }
        }
        // A diner who is no longer hungry leaves.
        if (state.arrived && !Breeding.hungry(Foods.foodLevel(villager))) {
            leave(villager, state, now)
            return
        }
        val piece = ownPiece(villager, level, plan)
        if (piece != null) {
            state.eatingUntil = Eating.start(villager, level, piece)
            state.leaveAfterMeal = true
            keepPlace(villager, level, state)
            return
        }
        if (Campfires.slot(level, campfire, slot).isEmpty) {
            // An empty slot clears the deadline, so the next piece placed gets a fresh one.
            state.foodDue = -1
            // Nothing is cooking on this side: give up after 1200 ticks of waiting.
            if (now - state.planSince > 1200) {
                giveUp(villager, state, campfire, now)
            }
            return
        }
        // Expect the food when its cooking time is up, with some slack.
        if (state.foodDue < 0) {
            // Example: at tick 1000 with 300 ticks of cooking left, the food is due by tick 1400.
            // The deadline is set once and kept until the slot empties.
            state.foodDue = now + Campfires.timeLeft(level, campfire, slot) + 100
        }
        if (now > state.foodDue) {
            giveUp(villager, state, campfire, now)
        }
    }

    // Takes the finished piece from the diner's own side of the fire, when it is something this
    // villager eats.
    private fun ownPiece(villager: Villager, level: ServerLevel, plan: Plan.Dine): ItemStack? {
        if (!Breeding.hungry(Foods.foodLevel(villager))) {
            return null
        }
        val slot = Campfires.slotOn(level, plan.campfire, plan.side)
        val raw = Campfires.slot(level, plan.campfire, slot)
        if (!raw.isEmpty) {
            // A piece with no campfire recipe is judged as it is.
            val cooked = Foods.campfireResult(level, raw) ?: raw
            if (!Foods.eats(villager, cooked)) {
                return null
            }
        }
        return Campfires.takeIfDone(level, plan.campfire, slot, villager)
    }

    private fun cook(villager: Villager, level: ServerLevel, state: State, plan: Plan.Cook) {
        val now = level.gameTime
        val campfire = plan.campfire
        if (!Campfires.isDinnerCampfire(level, campfire)) {
            giveUp(villager, state, campfire, now)
            return
        }
        // Every 10 ticks, check whether another campfire in range needs this cook more.
        if ((now - state.planSince) % 10 == 0L) {
            // Null means this fire does not need the cook.
            val standing = fillRank(villager, level, campfire)
            // Campfires skipped recently are left out.
            val candidates = Campfires.near(level, villager.blockPosition(), range())
                .filterNot { state.skipped(it, now) }
            val shorter = bestFire(villager, level, candidates)
            // No campfire needs this cook.
            if (shorter == null && standing == null) {
                leave(villager, state, now)
                return
            }
            // A better-ranked campfire takes over.
            if (shorter != null && (standing == null || shorter.second < standing)) {
                // start resets planSince, so the new fire is checked again 10 ticks later.
                start(villager, level, state, Plan.Cook(shorter.first))
                return
            }
        }
        if (!toFire(villager, level, state, campfire)) {
            return
        }
        // With no own side, the cook serves every empty side and cooks nothing for itself.
        val nearest = serve(villager, level, campfire, own = null)
        // One round of serving ends the plan; a diner out of reach gets a throw next.
        leave(villager, state, now)
        if (nearest != null) {
            start(villager, level, state, Plan.Throw(campfire, nearest))
        }
    }

    // Walk up to a diner beyond throwing range and throw them food.
    private fun throwTo(villager: Villager, level: ServerLevel, state: State, plan: Plan.Throw) {
        val now = level.gameTime
        if (!Campfires.isDinnerCampfire(level, plan.campfire)) {
            giveUp(villager, state, plan.campfire, now)
            return
        }
        val diner = standingAt(villager, level, Campfires.sideSpot(plan.campfire, plan.side))
        if (diner == null || Cooks.throwable(villager, level, diner) == null) {
            leave(villager, state, now)
            return
        }
        // If the walk gets stuck, the cook throws from where it stands.
        val say = {
            Cooks.throwTo(villager, level, diner)
            leave(villager, state, now)
        }
        // Stops within 3.0 blocks, the same distance within which serve throws straight away.
        if (!walk(villager, level, state, diner.blockPosition(), plan.campfire, 3.0, true, say)) {
            return
        }
        say()
    }

    // Cooks on the empty sides of a fire for whoever stands there. Returns the first side whose diner
    // is too far for a throw but could be thrown to. With `own` the cook is at that side and cooks
    // for itself there.
    private fun serve(cook: Villager, level: ServerLevel, campfire: BlockPos, own: Int?): Int? {
        if (Cooks.share(cook, level).isEmpty()) {
            return null
        }
        var nearest: Int? = null
        for ((facing, standing) in emptySides(cook, level, campfire)) {
            // At its own side the cook is the diner. Any villager standing there is ignored.
            val diner = if (own == null || facing != own) standing else cook
            // A side with nobody at it is only cooked for when the fire may be lit.
            if (diner == null && !mayLight(level)) {
                continue
            }
            val piece = if (diner == null) Cooks.cookable(cook, level)
                else Cooks.cookableFor(cook, level, diner)
            if (piece == null) {
                // Nothing to cook for this diner: throw food if close, else remember the side.
                if (diner != null && diner != cook) {
                    if (cook.distanceTo(diner) <= 3.0) {
                        Cooks.throwTo(cook, level, diner)
                    } else if (nearest == null && Cooks.throwable(cook, level, diner) != null) {
                        // Only the first far side that can be thrown to is kept.
                        nearest = facing
                    }
                }
                continue
            }
            // The fire must be lit before food goes on it.
            if (!Campfires.isLit(level, campfire)) {
                if (!mayLight(level) || !Campfires.light(level, campfire, cook)) {
                    // If the fire cannot be lit, no side gets food this round and the loop stops.
                    return nearest
                }
            }
            Campfires.place(level, campfire, Campfires.slotOn(level, campfire, facing), piece, cook)
        }
        cook.inventory.setChanged()
        return nearest
    }

    // Empty fire sides around a campfire, with the villager standing at each spot if there is one.
    private fun emptySides(cook: Villager, level: ServerLevel, campfire: BlockPos):
        List<Pair<Int, Villager?>> {
        // Sides are numbered 0 to 3; slotOn maps each one to its slot on the fire.
        val open = (0..3).filter { Campfires.slot(level, campfire, Campfires.slotOn(level, campfire, it)).isEmpty }
        return open.map { it to standingAt(cook, level, Campfires.sideSpot(campfire, it)) }
    }

    private fun standingAt(self: Villager, level: ServerLevel, spot: BlockPos): Villager? =
        level.getEntitiesOfClass(Villager::class.java, AABB(spot)) {
            // Villagers riding a Resting seat are not counted, so a side whose diner sits on one
            // counts as having nobody at it.
            it != self && it.isAlive && !Resting.isSeat(it.vehicle)
        }.firstOrNull()

    // The walking loop. It re-issues the target only when the villager isn't already aiming
    // there, and gives the target up after UNREACHABLE_TIMEOUT_TICKS without the distance
    // shrinking by at least half a block.
    private fun walk(
        villager: Villager, level: ServerLevel, state: State,
        target: BlockPos, giveUpOn: BlockPos, reach: Double, beside: Boolean,
        onStuck: (() -> Unit)? = null,
        walkTo: BlockPos? = null
    ): Boolean {
        val now = level.gameTime
        val centre = Vec3.atBottomCenterOf(target)
        // Horizontal distance only; height is checked apart by onFloor. For example, target centre
        // (0.5, 0.5) and villager at (3.5, 1.5) give sqrt(9 + 1) ≈ 3.16.
        val d = sqrt(
            (centre.x - villager.x) * (centre.x - villager.x) +
                (centre.z - villager.z) * (centre.z - villager.z)
        )
        // A villager more than 1.5 blocks above or below, such as on another floor, is not counted
        // as arrived even when d is within reach.
        val onFloor = abs(villager.y - centre.y) < 1.5
        // Standing on the walkTo block counts as arrival even when d is still over reach.
        if ((d <= reach && onFloor) || (walkTo != null && villager.blockPosition() == walkTo)) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            return true
        }
        // Progress counts only when the best distance so far shrinks by more than half a block.
        // Small wobbles do not reset the timeout clock.
        if (d < state.walkClosest - 0.5) {
            state.walkClosest = d
            state.walkProgressAt = now
        }
        if (now - state.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            // When onStuck is given, it replaces giveUp, so the caller decides what is skipped.
            if (onStuck != null) onStuck() else giveUp(villager, state, giveUpOn, now)
            return false
        }
        val goal = walkTo ?: target
        val walking = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        // Re-setting the same target every tick would restart pathing, so it is only set when
        // missing or different.
        if (walking == null || walking.target.currentBlockPosition() != goal) {
            // Distance 1 lets a walk to a block that can't be stood in end beside it. With walkTo,
            // the exact block is required.
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(goal, 0.5f, if (beside && walkTo == null) 1 else 0))
        }
        return false
    }

    // Seats that are stepped onto must be reached closely; the others only from beside.
    private fun toSeatBlock(villager: Villager, level: ServerLevel, state: State, spot: BlockPos, giveUpOn: BlockPos): Boolean =
        if (Seats.stepsOnto(level, spot, villager)) walk(villager, level, state, spot, giveUpOn, 0.6, false)
        else walk(villager, level, state, spot, giveUpOn, 1.5, true)

    /**
     * Arrival is within 2.5 blocks or on the standing spot. Giving up skips the campfire itself.
     */
    private fun toFire(
        villager: Villager, level: ServerLevel, state: State, campfire: BlockPos,
        onStuck: (() -> Unit)? = null
    ): Boolean =
        walk(villager, level, state, campfire, campfire, 2.5, true, onStuck, Campfires.standingSpot(level, campfire, villager))

    // Keep the villager on its spot, facing the campfire.
    private fun hold(villager: Villager, spot: BlockPos, campfire: BlockPos) {
        // Closeness 0 pins the villager to the exact spot. This is re-set on each call.
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(spot, 0.5f, 0))
        villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(campfire))
    }

    // Drops the current plan and waits a little before looking for the next one.
    private fun leave(villager: Villager, state: State, now: Long) {
        if (seats(state.plan)) Poses.standUp(villager)
        (villager.level() as? ServerLevel)?.let { putRecordBack(it, state) }
        // This must run before plan is cleared, because stopWalking only erases the targets while
        // a plan is set.
        stopWalking(villager, state)
        state.plan = null
        state.nextLook = now + 40L
    }

    private fun rollAgain(villager: Villager, level: ServerLevel, state: State, now: Long) {
        leave(villager, state, now)
        // This overrides leave's 40 ticks with 40 to 79, spreading villagers out.
        state.nextLook = now + 40L + villager.random.nextInt(40)
        choose(villager, level, state)
    }

    private fun giveUp(villager: Villager, state: State, campfire: BlockPos, now: Long) {
        state.skipUntil[campfire] = now + 120 * 20L // two minutes
        leave(villager, state, now)
    }

    // The spot was taken before they got there: skip it for a while and pick again,
    // stepping off it when nothing else was found.
    private fun takenOnTheWay(villager: Villager, level: ServerLevel, state: State, spot: BlockPos, now: Long) {
        state.skipUntil[spot] = now + 200L
        rollAgain(villager, level, state, now)
        // stepOff only runs when choose found no new plan.
        if (state.plan == null) stepOff(villager, spot)
    }

    // Walks two blocks away from the spot when standing on or right next to it.
    private fun stepOff(villager: Villager, spot: BlockPos) {
        val centre = Vec3.atBottomCenterOf(spot)
        val dx = villager.x - centre.x
        val dz = villager.z - centre.z
        if (dx * dx + dz * dz > 1.5 * 1.5) return // already clear of the spot
        // Standing exactly on the spot, this starts a walk in a random direction.
        val away = if (dx * dx + dz * dz < 1.0E-4) Direction.from2DDataValue(villager.random.nextInt(4))
        else Direction.getApproximateNearest(dx.toFloat(), 0.0f, dz.toFloat())
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(spot.relative(away, 2), 0.5f, 0))
    }

    private fun stopWalking(villager: Villager, state: State) {
        // With no plan, the walk and look targets are left untouched.
        if (state.plan != null) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.LOOK_TARGET)
        }
        state.arrived = false
    }

    // Ends the evening outright and puts the record back.
    private fun end(villager: Villager, level: ServerLevel, state: State) {
        // The plan is read before anything is cleared, so the stand-up check still sees it.
        val plan = state.plan
        state.inEvening = false
        putRecordBack(level, state)
        if (seats(plan)) Poses.standUp(villager)
        stopWalking(villager, state)
        state.plan = null
    }

    // ---- Night ----

    // The round before bed: each call does one step of the chore at hand, or picks the next
    // chore in priority order. Returns whether the villager is busy with the round.
    private fun beforeBed(villager: Villager, level: ServerLevel, state: State): Boolean {
        val now = level.gameTime
        if (!EveningHours.night(level.overworldClockTime)) return false
        // floorDiv numbers nights by 24000-tick day. For example, clock 37000 is night 1.
        val night = Math.floorDiv(level.overworldClockTime, 24000L)
        if (state.roundNight != night) {
            state.roundNight = night
            // Too late in the night to start a round at all.
            val late = Math.floorMod(level.overworldClockTime, 24000L) >= 14400L
            // -1 is below any game time, so the check below ends the round at once. Otherwise the
            // round lasts 1200 ticks.
            state.roundUntil = if (late) -1L else now + 1200L
            // A new night ends any leftover plan and forgets all skips.
            state.plan?.let { end(villager, level, state) }
            state.skipUntil.clear()
            state.skipItemUntil.clear()
            state.storeOnWaking = false
        }
        if (now >= state.roundUntil) return false

        // Carry on with a chore already under way.
        val p = state.plan
        // Each branch casts p, so the number site returns must match the plan type. A SetTables
        // that is not clear-only falls through to chore picking.
        when (site(p, 0)) {
            0 -> { douse(villager, level, state, p as Plan.Douse); return true }
            1 -> { putOut(villager, level, state, p as Plan.PutOut); return true }
            2 -> { closeCover(villager, level, state, p as Plan.CloseCover); return true }
            3 -> { putAway(villager, level, state, p as Plan.PutAway); return true }
            4 -> { store(villager, level, state, p as Plan.Store); return true }
            5 -> { if ((p as Plan.SetTables).round.clearOnly) { setTables(villager, level, state, p); return true } }
        }

        // Once a night, clear the trays at their meal table.
        if (state.trayNight != night) {
            // This is set before trays are checked, so there is one attempt per night even with
            // nothing to clear.
            state.trayNight = night
            VawApi.tableSetters?.mealsOf(villager)?.takeIf { TableSetting.hasTrays(level, it) }?.let { cabinet ->
                start(villager, level, state, Plan.SetTables(TableSetting.Round(cabinet, clearOnly = true)))
                return true
            }
        }

        val here = villager.blockPosition()
        val fires = Campfires.near(level, here, range())
            .filter { Campfires.isLit(level, it) }
            .filterNot { stillUpAbout(villager, level, it) } // someone is still at this one
        fires.firstOrNull { !state.skipped(it, now) }?.let {
            start(villager, level, state, Plan.Douse(it)); return true
        }
        val candles = EveningLights
            .lit(level, here, range())
            .filterNot { stillUpAbout(villager, level, it) }
        candles.firstOrNull { !state.skipped(it, now) }?.let {
            start(villager, level, state, Plan.PutOut(it)); return true
        }
        Jukeboxes.leftOver(level, here, range())
            .firstOrNull { !state.skipped(it, now) && !stillUpAbout(villager, level, it) }
            ?.let { start(villager, level, state, Plan.PutAway(it, null)); return true }
        if (Storing.hasFoodToStore(villager)) {
            Storing.storageFor(villager, level) { beforeBedFilter(state, now, it) }?.let {
                start(villager, level, state, Plan.Store(it)); return true
            }
        }
        WindowCovers.toClose(level, villager).firstOrNull { !state.skipped(it, now) }?.let {
            start(villager, level, state, Plan.CloseCover(it)); return true
        }
        // Fires and candles that are skipped still count here, so the round stays busy until their
        // skip ends or roundUntil passes.
        if (fires.isEmpty() && candles.isEmpty()) {
            state.roundUntil = -1 // nothing left in reach: no more round this night
            return false
        }
        // Busy with no plan, which keeps the villager in the round.
        return true
    }

    private fun storeOnWaking(villager: Villager, level: ServerLevel, state: State): Boolean {
        val plan = state.plan
        // Only a store of everything is carried on here.
        if (plan is Plan.Store && plan.only == null) {
            store(villager, level, state, plan)
            return true
        }
        if (!state.storeOnWaking) return false
        // The flag is cleared before any check, so there is a single attempt per waking.
        state.storeOnWaking = false
        if (!Storing.hasFoodToStore(villager)) return false
        val chest = Storing.storageFor(villager, level) { storeOnWakingFilter(state, level, it) } ?: return false
        start(villager, level, state, Plan.Store(chest))
        return true
    }

    // Early in the morning, once a day, clear the trays at their meal table.
    private fun clearOnWaking(villager: Villager, level: ServerLevel, state: State): Boolean {
        val plan = state.plan
        if (plan is Plan.SetTables && plan.round.clearOnly) {
            setTables(villager, level, state, plan)
            return true
        }
        val clock = level.overworldClockTime
        // Only the first 2000 ticks of the day, and not at night.
        if (!EveningHours.night(clock) && Math.floorMod(clock, 24000L) < 2000L) {
            val day = Math.floorDiv(clock, 24000L)
            if (state.trayMorning == day) return false
            state.trayMorning = day
            VawApi.tableSetters?.mealsOf(villager)?.takeIf { TableSetting.hasTrays(level, it) }?.let { cabinet ->
                start(villager, level, state, Plan.SetTables(TableSetting.Round(cabinet, clearOnly = true)))
                return true
            }
            return false
        }
        return false
    }

    // Early in the morning, adults open the window covers closed for the night.
    private fun openOnWaking(villager: Villager, level: ServerLevel, state: State): Boolean {
        val plan = state.plan
        if (plan is Plan.OpenCover) {
            openCover(villager, level, state, plan)
            return true
        }
        val clock = level.overworldClockTime
        if (!EveningHours.night(clock) && Math.floorMod(clock, 24000L) < 2000L && !villager.isBaby) {
            val day = Math.floorDiv(clock, 24000L)
            if (state.coverMorning == day) return false
            val cover = WindowCovers.toOpen(level, villager).firstOrNull { !state.skipped(it, level.gameTime) }
            if (cover == null) {
                // The morning is marked done only when no cover is left to open, so this repeats
                // until all are open.
                state.coverMorning = day
                return false
            }
            start(villager, level, state, Plan.OpenCover(cover))
            return true
        }
        return false
    }

    private fun closeCover(villager: Villager, level: ServerLevel, state: State, plan: Plan.CloseCover) {
        val now = level.gameTime
        // Already closed by someone else, so there is nothing to do.
        if (!WindowCovers.isOpen(level, plan.cover)) {
            leave(villager, state, now)
            return
        }
        if (!toLight(villager, level, state, plan.cover)) return
        WindowCovers.close(level, plan.cover, villager)
        leave(villager, state, now)
    }

    private fun openCover(villager: Villager, level: ServerLevel, state: State, plan: Plan.OpenCover) {
        val now = level.gameTime
        if (!WindowCovers.isShut(level, plan.cover)) {
            leave(villager, state, now)
            return
        }
        if (!toLight(villager, level, state, plan.cover)) return
        WindowCovers.open(level, plan.cover, villager)
        leave(villager, state, now)
    }

    private fun store(villager: Villager, level: ServerLevel, state: State, plan: Plan.Store) {
        val now = level.gameTime
        val stuck = {
            state.skipUntil[plan.chest] = now + 2400L
            leave(villager, state, now)
        }
        if (!walk(villager, level, state, plan.chest, plan.chest, 2.0, true, stuck)) return
        Storing.store(villager, level, plan.chest, plan.only)
        leave(villager, state, now)
    }

    // The chores of the round before bed, in the order beforeBed carries them on; -1 for none.
    private val ROUND_CHORES = listOf(Plan.Douse::class.java, Plan.PutOut::class.java, Plan.CloseCover::class.java,
        Plan.PutAway::class.java, Plan.Store::class.java, Plan.SetTables::class.java)

    private fun site(p: Plan?, from: Int): Int = (from until ROUND_CHORES.size).firstOrNull { ROUND_CHORES[it].isInstance(p) } ?: -1

    // The storage filters: places skipped for now are passed over.
    private fun beforeBedFilter(state: State, now: Long, pos: BlockPos): Boolean = state.skipped(pos, now)

    private fun storeOnWakingFilter(state: State, level: ServerLevel, pos: BlockPos): Boolean = state.skipped(pos, level.gameTime)

    private fun shareWithChefFilter(state: State, now: Long, pos: BlockPos): Boolean = state.skipped(pos, now)

    // Hands food to the chef's pantry, then stores whatever is left over.
    private fun shareWithChef(villager: Villager, level: ServerLevel, state: State, plan: Plan.ShareWithChef) {
        val now = level.gameTime
        val pantry = plan.round.pantry
        // With no pantry, everything goes straight to storage.
        val left = if (pantry == null) {
            plan.round.toStorage
        } else {
            if (!walk(villager, level, state, pantry.container, pantry.container, 2.0, true, { leave(villager, state, now) })) return
            ChefShare.fill(villager, level, plan.round)
        }
        // This must come before start, or leave would wipe the new Store plan.
        leave(villager, state, now)
        if (left.isEmpty()) return
        Storing.storageFor(villager, level, left) { shareWithChefFilter(state, now, it) }?.let {
            start(villager, level, state, Plan.Store(it, left))
        }
    }

    private fun putAway(villager: Villager, level: ServerLevel, state: State, plan: Plan.PutAway) {
        val now = level.gameTime
        if (!Jukeboxes.holdsRecord(level, plan.jukebox)) {
            leave(villager, state, now)
            return
        }
        if (!walk(villager, level, state, plan.jukebox, plan.jukebox, 2.0, true)) {
            return
        }
        Jukeboxes.putAway(level, plan.jukebox, plan.record)
        leave(villager, state, now)
    }

    private fun douse(villager: Villager, level: ServerLevel, state: State, plan: Plan.Douse) {
        val now = level.gameTime
        if (!Campfires.isLit(level, plan.campfire)) {
            leave(villager, state, now)
            return
        }
        // Someone else is still up near the fire; leave it burning for them.
        if (stillUpAbout(villager, level, plan.campfire)) {
            leave(villager, state, now)
            return
        }
        // A villager who cannot reach the fire skips it for 100 ticks before it can be chosen
        // again.
        val stuck = {
            state.skipUntil[plan.campfire] = now + 100L
            leave(villager, state, now)
        }
        if (!toFire(villager, level, state, plan.campfire, stuck)) {
            return
        }
        // Finished food on the fire is either kept to eat or pocketed.
        for (slot in Campfires.filledSlots(level, plan.campfire)) {
            val piece = Campfires.takeIfDone(level, plan.campfire, slot, villager) ?: continue
            if (Foods.eats(villager, piece)) {
                state.leftovers.addLast(piece)
                continue
            }
            pocket(villager, level, piece)
        }
        FoodOnTheGround.at(level, plan.campfire)
            .filter { Foods.eats(villager, it.item) }
            .forEach { item ->
                state.leftovers.addLast(item.item.copy())
                villager.take(item, item.item.count)
                item.discard()
            }
        // Eat the leftovers one piece at a time before putting the fire out.
        state.leftovers.removeFirstOrNull()?.let { piece ->
            if (piece.count > 1) {
                // One piece is eaten and the rest goes back to the front. A stack of 3 leaves 2
                // queued first, keeping the leftovers in order.
                state.leftovers.addFirst(piece.copyWithCount(piece.count - 1))
            }
            state.eatingUntil = Eating.start(villager, level, piece.copyWithCount(1))
            state.arrived = true
            keepPlace(villager, level, state)
            return
        }
        if (state.foodDue < 0L) {
            // A negative foodDue means unset. It is fixed once to the remaining cooking time plus
            // 100 ticks of grace, so later ticks do not push it further out.
            state.foodDue = now + Campfires.timeLeft(level, plan.campfire) + 100
        }
        // Waited past the cooking time: take whatever is still on the fire.
        if (now > state.foodDue) {
            Campfires.takeAll(level, plan.campfire, villager).forEach { pocket(villager, level, it) }
        }
        // Nothing is doused while food is still cooking; the villager stands still and faces the
        // fire instead.
        if (Campfires.cooking(level, plan.campfire)) {
            // Extends roundUntil 40 ticks past now on every cooking tick, so staysUp keeps
            // counting this villager as up while it tends the fire.
            state.roundUntil = Math.max(state.roundUntil, now + 40L)
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(villager.blockPosition(), 0.5f, 0))
            villager.navigation.stop()
            villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(plan.campfire))
            return
        }
        // The plan ends only when the douse succeeds; a failed douse keeps the plan.
        if (Campfires.douse(level, plan.campfire, villager)) {
            leave(villager, state, now)
        }
    }

    /** Puts the stack into the villager's inventory, dropping what does not fit. */
    private fun pocket(villager: Villager, level: ServerLevel, stack: ItemStack) {
        val rest = villager.inventory.addItem(stack)
        // Whatever does not fit into the inventory is dropped at the villager.
        if (!rest.isEmpty) {
            villager.spawnAtLocation(level, rest)
        }
    }

    private fun stillUpAbout(self: Villager, level: ServerLevel, pos: BlockPos): Boolean {
        // Looks 8 blocks out sideways and 3 up or down from the fire block.
        return level.getEntitiesOfClass(Villager::class.java, AABB(pos).inflate(8.0, 3.0, 8.0)) {
            it !== self && !it.isSleeping && staysUp(it, level)
        }.isNotEmpty()
    }

    fun staysUp(villager: Villager, level: ServerLevel): Boolean {
        if (upLate(villager, level)) {
            return true
        }
        val clock = level.overworldClockTime
        if (!villager.isBaby && EveningHours.night(clock) && !Drivers.hasVillager(villager, level)) {
            // Past tick 14400 of the day only upLate can keep a villager up. floorMod and floorDiv
            // keep the time of day and the day number in range even for a negative clock.
            if (Math.floorMod(clock, 24000L) >= 14400L) {
                return false
            }
            val state = states[villager.uuid] ?: return false
            // Stays up while the night differs from the one in roundNight, or until roundUntil.
            // For example, clock 38000 is day 1 at tick 14000, so a round recorded for day 1 holds
            // only until roundUntil.
            return state.roundNight != Math.floorDiv(clock, 24000L) || level.gameTime < state.roundUntil
        }
        return false
    }

    private fun takeABreak(villager: Villager, level: ServerLevel, state: State): Boolean {
        val now = level.gameTime
        // An ongoing break only continues a Rest or Gather plan; any other plan ends it.
        if (state.onBreak && state.plan != null) {
            when (val plan = state.plan) {
                is Plan.Rest -> rest(villager, level, state, plan)
                is Plan.Gather -> gather(villager, level, state, plan)
                else -> leave(villager, state, now)
            }
            return true
        }
        state.onBreak = false
        if (unemployed(villager) && villager.brain.isActive(Activity.IDLE)) {
            // A negative nextBreak means unset. The first check falls 0 to 2399 ticks away, so
            // villagers that start together do not all check at once.
            if (state.nextBreak < 0L) {
                state.nextBreak = now + villager.random.nextInt(2400)
            }
            if (now < state.nextBreak) {
                return false
            }
            // The next check is 2400 to 4799 ticks away, even when the roll below fails.
            state.nextBreak = now + 2400L + villager.random.nextInt(2400)
            // Only every other chance turns into a break.
            if (!breakForTesting && villager.random.nextFloat() >= 0.5f) {
                return false
            }
            // A break lasts 600 to 1199 ticks, and the check after it comes 2400 to 4799 ticks
            // after it ends.
            val until = now + 600L + villager.random.nextInt(600)
            state.nextBreak = until + 2400L + villager.random.nextInt(2400)
            // Resting is tried first. Gathering picks a random point not being skipped, and with
            // no such point there is no break.
            if (!restAWhile(villager, level, state, until, onBreak = true)) {
                val point = Gathering.points(level, villager.blockPosition(), range())
                    .filterNot { state.skipped(it, now) }
                    .let { if (it.isEmpty()) null else it[villager.random.nextInt(it.size)] }
                    ?: return false
                state.standAt = null
                start(villager, level, state, Plan.Gather(point, until))
            }
            state.onBreak = true
            return true
        }
        return false
    }

    fun onBreak(villager: Villager): Boolean =
        states[villager.uuid]?.let { it.onBreak && it.plan != null } ?: false

    /** Heals one point every ten ticks while healing is owed and health is not full. */
    private fun heal(villager: Villager, now: Long, state: State) {
        // When health is already full, the rest of the owed healing is dropped rather than kept
        // for later.
        if (state.healing > 0 && now % 10L == 0L) {
            if (villager.health >= villager.maxHealth) {
                state.healing = 0
                return
            }
            villager.heal(1.0f)
            state.healing--
        }
    }

    private fun fireToFill(villager: Villager, level: ServerLevel, campfires: List<BlockPos>): BlockPos? =
        bestFire(villager, level, campfires)?.first

    /** The campfire with the lowest fill rank, for a cook who has food to share. */
    private fun bestFire(villager: Villager, level: ServerLevel, campfires: List<BlockPos>): Pair<BlockPos, Int>? {
        if (Cooks.isCook(villager) && Cooks.share(villager, level).isNotEmpty()) {
            return campfires
                .mapNotNull { campfire -> fillRank(villager, level, campfire)?.let { campfire to it } }
                .minByOrNull { it.second }
        }
        return null
    }

    /** 0 when a diner beside the fire can be served; else 1 plus the pieces on the fire when a side is free. */
    private fun fillRank(cook: Villager, level: ServerLevel, campfire: BlockPos): Int? {
        // An unlit fire counts only when lighting is allowed.
        if (!Campfires.isLit(level, campfire) && !mayLight(level)) {
            return null
        }
        val sides = emptySides(cook, level, campfire)
        // Rank 0 always beats a free-side rank, which is at least 1. A fire holding 2 pieces ranks
        // 3.
        if (sides.any { (_, diner) ->
                diner != null && (Cooks.cookableFor(cook, level, diner) != null || Cooks.throwable(cook, level, diner) != null)
            }) {
            return 0
        }
        if (mayLight(level)) {
            if (sides.any { (_, diner) -> diner == null } && Cooks.cookable(cook, level) != null) {
                return 1 + Campfires.pieces(level, campfire)
            }
        }
        return null
    }

    private fun hungryToFeed(farmer: Villager, level: ServerLevel): Villager? {
        if (Cooks.isFarmer(farmer) && Cooks.share(farmer, level).isNotEmpty()) {
            val hungry = level.getEntitiesOfClass(
                Villager::class.java,
                AABB(farmer.blockPosition()).inflate(range().toDouble(), 8.0, range().toDouble())
            ) { other -> other !== farmer && wantsFood(other, level) && Cooks.shareable(farmer, level, other) != null }
            // When several villagers are hungry, one is picked at random.
            return if (hungry.isEmpty()) null else hungry[farmer.random.nextInt(hungry.size)]
        }
        return null
    }

    /** Hungry, carrying nothing to eat, and no edible food lying close or dropped by a villager nearby. */
    private fun wantsFood(villager: Villager, level: ServerLevel): Boolean {
        if (Breeding.hungry(Foods.foodLevel(villager)) && !carriesFood(villager, level)) {
            if (FoodOnTheGround.near(level, villager.position(), 1.5).none { Foods.eats(villager, it.item) }) {
                if (FoodOnTheGround.near(level, villager.position(), 4.0)
                        .none { it.owner is Villager && Foods.eats(villager, it.item) }) {
                    return true
                }
            }
        }
        return false
    }

    fun carriesFood(villager: Villager, level: ServerLevel): Boolean = pocketFood(villager, level) != null

    private fun share(villager: Villager, level: ServerLevel, state: State, plan: Plan.Share) {
        val now = level.gameTime
        // A target that is missing or not a villager ends the plan like any other failed check.
        val target = level.getEntity(plan.to) as? Villager
        if (target != null && target.isAlive && !target.isSleeping && wantsFood(target, level)
            && Cooks.shareable(villager, level, target) != null) {
            val throwIt = {
                Cooks.shareWith(villager, level, target)
                leave(villager, state, now)
            }
            if (!walk(villager, level, state, target.blockPosition(), target.blockPosition(), 3.0, true, throwIt)) {
                return
            }
            throwIt()
            return
        }
        leave(villager, state, now)
    }

    private fun settled(state: State): Boolean =
        state.arrived && (state.plan is Plan.Dine || state.plan is Plan.Rest || state.plan is Plan.Table)

    /** Holds an arrived villager who is not seated in place, facing the fire when dining. */
    private fun keepPlace(villager: Villager, level: ServerLevel, state: State) {
        // A villager riding a seat is left alone; only standing villagers are held in place.
        if (!Resting.isSeat(villager.vehicle) && !BlockSeats.isOurs(villager.vehicle) && state.arrived) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(villager.blockPosition(), 0.5f, 0))
            villager.navigation.stop()
            (state.plan as? Plan.Dine)?.let {
                villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(it.campfire))
            }
        }
    }

    /**
     * Food lying on the ground for this villager to pick up: leftovers at the campfires first, then the nearest thrown item.
     */
    private fun leftover(
        villager: Villager,
        level: ServerLevel,
        state: State,
        campfires: List<BlockPos>,
        hungry: Boolean,
        thrownAround: BlockPos,
        thrownReach: Int,
    ): Plan.Collect? {
        val now = level.gameTime
        /**
         * Whether this villager should bend down for one listed item.
         */
        fun takes(item: ItemEntity, after: Int, fromFire: Boolean): Boolean =
            Foods.eats(villager, item.item)
                    && !state.skippedItem(item.uuid, now)
                    && item.age >= after
                    && item.age >= after + turnFor(villager, level, item, fromFire)
        // Campfires are tried in list order and the first one with takeable food wins, even if
        // another is nearer.
        for (campfire in campfires) {
            val food = FoodOnTheGround.at(level, campfire).firstOrNull { takes(it, if (hungry) 0 else 200, true) }
                ?: continue
            return Plan.Collect(food.uuid, campfire)
        }
        return FoodOnTheGround.thrown(level, thrownAround, thrownReach)
            .filter { takes(it, if (hungry) 100 else 200, false) }
            .minByOrNull { it.distanceToSqr(villager) }
            ?.let { Plan.Collect(it.uuid, it.blockPosition()) }
    }

    /**
     * Extra ticks this villager waits for an item: 200 for each nearby villager ahead of it in line.
     */
    private fun turnFor(villager: Villager, level: ServerLevel, item: ItemEntity, fromFire: Boolean): Int {
        // Distance is counted in 4-block bands, so 3 blocks away is band 0 and 7 blocks is band 1.
        // Villagers in the same band are ordered by UUID, so two of them never both count the
        // other as ahead.
        val mine = band(villager, item)
        val aabb: AABB = item.boundingBox.inflate(range().toDouble())
        val ahead = level.getEntitiesOfClass(Villager::class.java, aabb) { other ->
            other != villager
                    && other.isAlive
                    && !other.isBaby
                    && !other.isSleeping
                    && Foods.eats(other, item.item)
                    && item.age >= waitFor(other, fromFire)
                    && band(other, item).let { it < mine || (it == mine && other.uuid < villager.uuid) }
        }
        // Each villager ahead adds 200 ticks.
        return 200 * ahead.size
    }

    private fun band(villager: Villager, item: ItemEntity): Int = (sqrt(villager.distanceToSqr(item)) / 4.0).toInt()

    /**
     * Not hungry waits 200 ticks; hungry waits 0 at a campfire and 100 elsewhere, matching the
     * ages passed to takes in leftover.
     */
    private fun waitFor(villager: Villager, fromFire: Boolean): Int = when {
        !Breeding.hungry(Foods.foodLevel(villager)) -> 200
        fromFire -> 0
        else -> 100
    }

    private fun collect(villager: Villager, level: ServerLevel, state: State, plan: Plan.Collect) {
        val now = level.gameTime
        val item = level.getEntity(plan.item) as? ItemEntity
        if (item == null || !item.isAlive || item.item.isEmpty) return leave(villager, state, now)
        // An item that cannot be reached is skipped for 2400 ticks.
        val stuck: () -> Unit = { state.skipItemUntil[item.uuid] = now + 2400L; leave(villager, state, now) }
        if (!walk(villager, level, state, item.blockPosition(), plan.near, 2.5, true, stuck)) return
        // The one-item copy is taken before FoodOnTheGround.take, so the item to look for stays
        // known.
        val food = item.item.copyWithCount(1)
        FoodOnTheGround.take(villager, item, 1)
        leave(villager, state, now)
        // If no matching stack ends up in the inventory, the villager simply does not eat.
        val slot = (0..<villager.inventory.containerSize).firstOrNull { ItemStack.isSameItemSameComponents(villager.inventory.getItem(it), food) } ?: return
        val stack = villager.inventory.removeItem(slot, 1)
        state.eatingUntil = Eating.start(villager, level, stack)
        state.arrived = true
        keepPlace(villager, level, state)
    }

    private fun light(villager: Villager, level: ServerLevel, state: State, plan: Plan.Light) {
        val now = level.gameTime
        if (!Campfires.isDinnerCampfire(level, plan.campfire) || Campfires.isLit(level, plan.campfire) || !mayLight(level)) return leave(villager, state, now)
        if (!toFire(villager, level, state, plan.campfire)) return
        if (!Campfires.light(level, plan.campfire, villager)) return
        leave(villager, state, now)
    }

    private fun lightUp(villager: Villager, level: ServerLevel, state: State, plan: Plan.LightUp) {
        val now = level.gameTime
        if (!mayLight(level) || EveningLights.isLit(level, plan.light) || !EveningLights.isLight(level.getBlockState(plan.light)))
            return leave(villager, state, now)
        if (!toLight(villager, level, state, plan.light)) return
        EveningLights.light(level, plan.light, villager)
        leave(villager, state, now)
    }

    private fun putOut(villager: Villager, level: ServerLevel, state: State, plan: Plan.PutOut) {
        val now = level.gameTime
        if (!EveningLights.isLit(level, plan.light) || stillUpAbout(villager, level, plan.light)) return leave(villager, state, now)
        if (!toLight(villager, level, state, plan.light)) return
        EveningLights.putOut(level, plan.light, villager)
        leave(villager, state, now)
    }

    /**
     * Walks to a spot from which the light can be reached; true once the villager is within reach of it.
     */
    private fun toLight(villager: Villager, level: ServerLevel, state: State, light: BlockPos): Boolean {
        val now = level.gameTime
        if (EveningLights.withinReach(villager, light)) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            return true
        }
        // A light that cannot be reached is skipped for 100 ticks.
        val stuck: () -> Unit = { state.skipUntil[light] = now + 100L; leave(villager, state, now) }
        val spot = EveningLights.standingSpot(level, light, villager)
        // With no standing spot, the light counts as unreachable straight away.
        if (spot == null) {
            stuck()
            return false
        }
        if (!walk(villager, level, state, spot, light, 0.8, false, stuck, spot)) return false
        val withinReach = EveningLights.withinReach(villager, light)
        if (!withinReach) stuck()
        return withinReach
    }

    /**
     * Whether the plan keeps the villager at a seat or resting place.
     */
    private fun seats(plan: Plan?): Boolean = plan is Plan.Rest || plan is Plan.Dine || plan is Plan.Table

    private fun putRecordBack(level: ServerLevel, state: State) {
        val away = state.plan as? Plan.PutAway ?: return
        val record = away.record ?: return
        Jukeboxes.putAway(level, away.jukebox, record)
    }

    /**
     * Where a villager with a resting plan is to rest, if it has one.
     */
    fun restingAt(villager: Villager): BlockPos? = (states[villager.uuid]?.plan as? Plan.Rest)?.place?.spot

    /**
     * What a resting villager is at this moment, set only once the place is reached.
     */
    fun restingAs(villager: Villager): Resting.Kind? =
        states[villager.uuid]?.takeIf { it.arrived }?.let { (it.plan as? Plan.Rest)?.place?.kind }

    /** What a villager does while on their leisure break. */
    private enum class Leisure { REST, CAMPFIRE, MUSIC, BELL }

    /**
     * Decides what the villager does next on their evening leisure break.
     */
    private fun choose(villager: Villager, level: ServerLevel, state: State) {
        // Clock time is cut into 24,000-tick days, so 50,000 ticks is day 2; floorDiv keeps
        // negative times on earlier days instead of rounding toward zero.
        val day = Math.floorDiv(level.overworldClockTime, 24_000L)

        // Setting the tables is considered once a day.
        val meals = if (state.tablesSetDay != day) VawApi.tableSetters?.mealsOf(villager) else null
        // A null meal list still marks the day as considered, with nothing started. If meals come
        // back but there is no table work, the day is not marked, so the check runs again on the
        // next choice.
        val waitingOnTables = state.tablesSetDay != day &&
            (meals == null || TableSetting.hasWork(villager, level, meals))
        if (waitingOnTables) {
            state.tablesSetDay = day
            if (meals != null) {
                start(villager, level, state, Plan.SetTables(TableSetting.Round(meals)))
                return
            }
        }

        // Sharing with the chef is also considered once a day.
        if (state.chefSharedDay != day) {
            // The day is marked before planning, so a day with no round is not retried until the
            // next day.
            state.chefSharedDay = day
            val round = ChefShare.plan(villager, level)
            if (round != null) {
                start(villager, level, state, Plan.ShareWithChef(round))
                return
            }
        }

        val near = Campfires.near(level, villager.blockPosition(), range())
        // Skipped fires are dropped here only; near still holds them for leftovers and for dining
        // while carrying.
        val fires = near.filterNot { state.skipped(it, level.gameTime) }

        val hungry = Breeding.hungry(Foods.foodLevel(villager))
        // Food in the pocket only counts when the villager is hungry.
        val carrying = hungry && pocketFood(villager, level) != null

        // Light the first dark campfire.
        if (mayLight(level)) {
            val dark = fires.firstOrNull { !Campfires.isLit(level, it) }
            if (dark != null) {
                start(villager, level, state, Plan.Light(dark))
                return
            }
        }
        // Then a random unlit evening light.
        if (mayLight(level)) {
            val candles = EveningLights.unlit(level, villager.blockPosition(), range())
                .filter { !state.skipped(it, level.gameTime) }
            if (candles.isNotEmpty()) {
                start(villager, level, state, Plan.LightUp(candles[villager.random.nextInt(candles.size)]))
                return
            }
        }

        val leftover = leftover(villager, level, state, near, hungry, villager.blockPosition(), range())
        if (leftover != null) {
            start(villager, level, state, leftover)
            return
        }

        // No fire to use and nothing carried: feed someone, eat at a table, or take leisure.
        if (fires.isEmpty() && !carrying) {
            hungryToFeed(villager, level)?.let {
                start(villager, level, state, Plan.Share(it.uuid))
                return
            }
            if (hungry) {
                tableFor(villager, level, state)?.let { start(villager, level, state, it); return }
            }
            leisure(villager, level, state)
            return
        }

        fireToFill(villager, level, fires)?.let {
            start(villager, level, state, Plan.Cook(it))
            return
        }

        hungryToFeed(villager, level)?.let {
            start(villager, level, state, Plan.Share(it.uuid))
            return
        }

        if (!hungry) {
            leisure(villager, level, state)
            return
        }

        // When resting takes over, nothing else is chosen this time.
        if (carrying && restAWhile(villager, level, state, toEat = true)) {
            return
        }

        tableFor(villager, level, state)?.let { start(villager, level, state, it); return }

        // Dine at a free side of a fire: the fewest diners first, then the nearest.
        val places = if (carrying) near else fires
        val here = villager.blockPosition()
        // Each fire's count of occupied sides, from 0 to 4.
        val diners = places.associateWith { campfire ->
            (0 until 4).count { standingAt(villager, level, Campfires.sideSpot(campfire, it)) != null }
        }
        // A side needs no one standing there and either a dinner seat or standable ground. When
        // fewest diners and distance are both tied, the first such side in list order wins.
        val seat = places
            .flatMap { campfire -> (0 until 4).map { side -> campfire to side } }
            .filter { (campfire, side) ->
                val spot = Campfires.sideSpot(campfire, side)
                standingAt(villager, level, spot) == null &&
                    (Resting.dinnerSeat(level, spot, campfire, villager) != null || Campfires.standable(level, spot))
            }
            .minWithOrNull(
                compareBy<Pair<BlockPos, Int>>(
                    { diners[it.first] },
                    { Campfires.sideSpot(it.first, it.second).distManhattan(here) },
                )
            )
        if (seat == null) {
            leisure(villager, level, state)
            return
        }
        start(villager, level, state, Plan.Dine(seat.first, seat.second))
    }

    private fun leisure(villager: Villager, level: ServerLevel, state: State) {
        val now = level.gameTime
        val around = villager.blockPosition()

        val rest = if (gatherForTesting) null else findRest(villager, level, state)
        val nearFires = Campfires.near(level, around, range())
            .filterNot { state.skipped(it, now) }
        // Campfires with at least one free side.
        val withSeats = nearFires
            .associateWith { Gathering.freeSides(level, it, villager) }
            .filterValues { it.isNotEmpty() }

        val project = Jukeboxes.music(level, around, range())
            .filterNot { state.skipped(it, now) }
        val bells = Gathering.bells(level, around, range())
            .filterNot { state.skipped(it, now) }

        // Music and bells that still have room for another gatherer.
        val music = project.filter { Gathering.about(level, it, villager) < AfterWorkConfig.get(AfterWorkConfig.MUSIC_GATHERERS).toInt() }
        val bell = bells.filter { Gathering.about(level, it, villager) < AfterWorkConfig.get(AfterWorkConfig.BELL_GATHERERS).toInt() }

        val options = listOfNotNull(
            Leisure.REST.takeIf { rest != null },
            Leisure.CAMPFIRE.takeIf { withSeats.isNotEmpty() },
            Leisure.MUSIC.takeIf { music.isNotEmpty() },
            Leisure.BELL.takeIf { bell.isNotEmpty() },
        )
        // Linger for 600 to 1199 ticks.
        val linger = 600L + villager.random.nextInt(600)
        // Clear any spot left over from an earlier plan.
        state.standAt = null

        // When nothing has room, the music and bell caps are ignored. If there is no music or bell
        // at all, no plan is started, and standAt stays cleared.
        if (options.isEmpty()) {
            // Nowhere has room: visit one of the least crowded music or bell spots.
            val choices = (project + bells)
            val counts = choices.associateWith { Gathering.about(level, it, villager) }
            val low = counts.values.minOrNull() ?: return
            // A tie for the fewest gatherers is broken at random.
            val best = counts.filterValues { it == low }.keys.toList()
            val pick = best[villager.random.nextInt(best.size)]
            start(villager, level, state, Plan.Gather(pick, now + linger, overflow = true))
            return
        }

        // Every offered option is equally likely, and the roll is kept in state.
        when (options[leisureRoll(villager, state, options.size)]) {
            // REST is only offered when rest is non-null. The rest length is its own roll in the
            // same 600 to 1199 range.
            Leisure.REST -> start(villager, level, state, restAt(villager, level, rest!!, now + 600L + villager.random.nextInt(600)))
            Leisure.CAMPFIRE -> {
                // The fire is picked at random, then one of its free sides is picked at random.
                val (anchor, sides) = withSeats.entries.elementAt(villager.random.nextInt(withSeats.size))
                val spot = sides[villager.random.nextInt(sides.size)]
                start(villager, level, state, Plan.Gather(anchor, now + linger, spot))
            }
            Leisure.MUSIC -> start(villager, level, state, Plan.Gather(music[villager.random.nextInt(music.size)], now + linger))
            Leisure.BELL -> start(villager, level, state, Plan.Gather(bell[villager.random.nextInt(bell.size)], now + linger))
        }
    }

    /**
     * Each step is a data class, so two plans with the same kind and fields compare equal, and a
     * when over Plan can cover every kind without an else branch.
     */
    private sealed interface Plan {
        data class Collect(val item: UUID, val near: BlockPos) : Plan
        data class Dine(val campfire: BlockPos, val side: Int) : Plan
        data class Cook(val campfire: BlockPos) : Plan
        data class Throw(val campfire: BlockPos, val side: Int) : Plan
        data class Share(val to: UUID) : Plan
        data class Light(val campfire: BlockPos) : Plan
        data class Douse(val campfire: BlockPos) : Plan
        data class LightUp(val light: BlockPos) : Plan
        data class PutOut(val light: BlockPos) : Plan
        data class CloseCover(val cover: BlockPos) : Plan
        data class OpenCover(val cover: BlockPos) : Plan
        data class PutAway(val jukebox: BlockPos, val record: ItemStack?) : Plan
        /**
         * only defaults to null, so a plan naming just the chest needs no map.
         */
        data class Store(val chest: BlockPos, val only: Map<Item, Int>? = null) : Plan
        data class ShareWithChef(val round: ChefShare.Round) : Plan
        data class Rest(val place: Resting.Place, val until: Long, val toEat: Boolean = false) : Plan
        data class Table(val surface: BlockPos, val place: Resting.Place, val until: Long? = null) : Plan
        data class SetTables(val round: TableSetting.Round) : Plan
        data class Gather(
            val point: BlockPos,
            val until: Long,
            val side: BlockPos? = null,
            val overflow: Boolean = false,
        ) : Plan
    }

    /** Mutable state behind the evening's plans. Long.MIN_VALUE and -1 mean unset. */
    private class State {
        var plan: Plan? = null
        var planSince = 0L
        var nextLook = 0L
        var eatingUntil = -1L
        var healing = 0
        var onBreak = false
        var nextBreak = -1L
        var inEvening = false
        var tablesSetDay = Long.MIN_VALUE
        var chefSharedDay = Long.MIN_VALUE
        var roundNight = Long.MIN_VALUE
        var trayNight = Long.MIN_VALUE
        var trayMorning = Long.MIN_VALUE
        var coverMorning = Long.MIN_VALUE
        var portionsDay = Long.MIN_VALUE
        var wellFedPortions = 0
        var roundUntil = -1L
        var clock = Long.MIN_VALUE
        var storeOnWaking = false
        var leaveAfterMeal = false
        var nextPiece: ItemStack = ItemStack.EMPTY
        val leftovers = ArrayDeque<ItemStack>()
        var arrived = false
        /**
         * Starts at MAX_VALUE so the first measured distance is always closer.
         */
        var walkClosest = Double.MAX_VALUE
        var walkProgressAt = 0L
        var foodDue = -1L
        var leisureRolls = 0
        var standAt: BlockPos? = null
        var standUntil = 0L
        val skipUntil: HashMap<BlockPos, Long> = HashMap()
        val skipItemUntil: HashMap<UUID, Long> = HashMap()

        /**
         * A missing entry never skips, and a skip ends at exactly its stored tick.
         */
        fun skipped(pos: BlockPos, now: Long): Boolean = (skipUntil[pos] ?: Long.MIN_VALUE) > now
        fun skippedItem(item: UUID, now: Long): Boolean =
            (skipItemUntil[item] ?: Long.MIN_VALUE) > now
    }
}
