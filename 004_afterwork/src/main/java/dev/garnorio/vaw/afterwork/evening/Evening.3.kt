package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.world.BlockSeats
import java.util.UUID
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.level.block.Blocks

/**
 * Evening is what villagers do when the workday stops: gather at bells,
 * jukeboxes and campfires, rest on seats, or eat at tables.
 *
 * Each active villager follows one plan at a time — gathering at a point,
 * resting, having dinner, or lighting up — and works through that plan
 * until it's done, then rolls a fresh one.
 */
object Evening {

    private val states = HashMap<UUID, State>()

    /** Test-only switch for gathering. */
    @Volatile
    var gatherForTesting: Boolean = false

    /** Test-only switch: leisure rolls follow a plain counting sequence. */
    @Volatile
    var evenDiceForTesting: Boolean = false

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
    private fun atEase(plan: Plan) = plan is Plan.Rest || plan is Plan.Gather || plan is Plan.Table && plan.until != null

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

}
