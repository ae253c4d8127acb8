package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.api.VawApi
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Evening decides, in a fixed order, what a villager does while on their evening leisure break.
 */
object Evening {

    /** When set, leisure never looks for a place to rest, so villagers gather instead; for tests. */
    @Volatile
    internal var gatherForTesting = false

    /** What a villager does while on their leisure break. */
    private enum class Leisure { REST, CAMPFIRE, MUSIC, BELL }

    /** Cooldowns per plan kind, backed by the level's reservations. */
    private val ticker = Cooldowns<Plan.Kind?>(maxDay = null) {
        if (it != this || event.level !is ServerLevel) return@Cooldowns null
        VawWorldData.get(event.level as ServerLevel).reservations
    }

    /** Evening state, per villager. */
    private val states = EntityRegistry<State>()

    /** How far a villager looks for a fire, a bell, or music. */
    private fun range(): Int = AfterWorkConfig.get(AfterWorkConfig.RANGE).toInt()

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
        if (carrying && restAWhile(villager, level, state, foragePending = true)) {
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
            start(villager, level, state, Plan.Gather(pick, now + linger, visit = true))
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
     * Spots more than three blocks from any other villager, away from crowds, rooms and reserved places.
     */
    private fun wanderFromEveryone(level: ServerLevel, villager: Villager): List<BlockPos> {
        val like = villager.level().posToArea()
        val rooms = Resting.roomOf(villager)
        val others = level.getEntitiesOfClass(Villager::class.java, like) { it !== villager }
        val busy = level.vawRack().reservations.planUuids()
        // The search box is grown by the crowd radius, so standers just outside the area still
        // count.
        val crowd = Gathering.standers(level,
            like.inflate(Gathering.CROWD_RADIUS.toDouble()), villager)
        return BlockPos.betweenClosedStream(like).filter { floor ->
            val standing = floor.above()
            // The block above the floor must have no collision shape. Other villagers must be more
            // than 3 blocks away, since a squared distance over 9 is a distance over 3.
            level.getBlockState(standing).getCollisionShape(level, standing).isEmpty
                && others.all { it.blockPosition().distSqr(floor) > 9.0 }
                && crowd.none { it.distSqr(floor) <= (Gathering.CROWD_RADIUS * Gathering.CROWD_RADIUS).toDouble() }
                && Gathering.walkable(level, villager, floor)
                && rooms.none { it.contains(floor) }
                && !busy.any(Gathering.guarded(floor)::contains)
        }.toList()
    }

    private fun leisureRoll(villager: Villager, state: State, options: Int): Int {
        state.lastLeisureRoll = villager.random.nextInt(options)
        return state.lastLeisureRoll
    }

    /** What a villager remembers through its evening. */
    private class State {
        /** Breeding partners who have already said no. */
        private val refusedPartners = HashSet<UUID>()

        /** Places skipped until the given game time. */
        private val ignored = HashMap<BlockPos, Long>()

        /** The villager this one is being shy about standing near, until the game time given. */
        private var keepDistance: Pair<UUID, Long>? = null

        /** Where the villager is to stand, if anywhere. */
        var standAt: BlockPos? = null

        /** Where to aim, when that is not where the villager stands. */
        var aimAt: BlockPos? = null

        var flee: (() -> Unit)? = null

        var leftMid: Boolean? = null

        /** The last leisure roll the villager made. */
        var lastLeisureRoll: Int = -1

        /** The day the villager last considered setting the tables. */
        var tablesSetDay = -1L

        /** The day the villager last considered sharing with the chef. */
        var chefSharedDay = -1L

        /** The plan last put down, and the game time it was put down. */
        private var heldFor: Pair<Ticker.Held, Long>? = null

        fun stopSharingWith(villagers: Collection<UUID>, ticks: Int, gameTime: Long) {
            // One villager is picked at random, so the collection must not be empty; random()
            // throws on an empty one.
            keepDistance = villagers.random() to gameTime + ticks
        }

        fun shyOf(gameTime: Long): Collection<UUID> {
            val (villager, until) = keepDistance ?: return emptyList()
            // The end time is exclusive. Once it is reached, the memory is cleared.
            if (gameTime < until) return listOf(villager)
            keepDistance = null
            return emptyList()
        }

        fun refuse(partner: UUID) {
            refusedPartners.add(partner)
        }

        fun refused(partner: UUID): Boolean = partner in refusedPartners

        fun ignore(campfire: BlockPos, until: Long) {
            ignored[campfire] = until
        }

        /** Whether this place is off-limits, forgetting it once the ban has run out. */
        fun skipped(campfire: BlockPos, gameTime: Long): Boolean {
            val until = ignored[campfire] ?: return false
            // A place is off-limits until the given game time, which is itself free again; the
            // entry is removed then.
            if (gameTime < until) return true
            ignored.remove(campfire)
            return false
        }

        /** Whether this exact plan was put down recently enough to be left alone. */
        fun spacedOut(plan: Plan, gameTime: Long): Boolean {
            val (held, at) = heldFor ?: return false
            // Once more than SPACE_PATIENCE ticks have passed, the held plan is forgotten. Before
            // that, only an equal plan counts.
            if (gameTime - at > Gathering.SPACE_PATIENCE) { heldFor = null; return false }
            return held.plan == plan
        }

        /** Remember this plan was put down, and when. */
        fun putDown(plan: Plan, gameTime: Long) {
            // Only one plan is remembered, and this replaces any earlier one.
            heldFor = Ticker.Held(plan) to gameTime
        }
    }
}
