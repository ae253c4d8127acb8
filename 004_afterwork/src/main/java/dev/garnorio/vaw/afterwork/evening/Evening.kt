package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.brain.Drivers
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack

/**
 * The evening of an adult villager: meals at campfires and tables, sharing and collecting food,
 * cooking and lighting fires, and tidying up around bedtime and on waking.
 */
object Evening {

    /**
     * Entries are made only on ticks that run the evening or bedtime, and stay until forget or
     * clear.
     */
    private val states = HashMap<UUID, State>()

    @Volatile
    private var gatherForTesting = false

    @Volatile
    private var evenDiceForTesting = false

    @Volatile
    private var breakForTesting = false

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
     * Read on every call, so a changed range applies at once; any numeric config type works.
     */
    private fun range(): Int =
        (AfterWorkConfig.get(AfterWorkConfig.AFTER_WORK_RANGE) as Number).toInt()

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
}
