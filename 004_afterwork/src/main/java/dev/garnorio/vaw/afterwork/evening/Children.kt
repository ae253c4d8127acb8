package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.brain.Drivers
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.BlockSeats
import dev.garnorio.vaw.world.Seats
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.phys.Vec3

/**
 * Evening play for child villagers: sitting on a seat, bouncing on a cushion,
 * or dancing by a playing jukebox, with snacking and healing while seated.
 */
object Children {
    private val states = HashMap<UUID, State>()

    // When set, every roll goes ahead and tries only this kind.
    @Volatile
    var onlyForTesting: Kind? = null

    private const val RANGE = 16

    /** Minimum ticks between rolls; plus up to as much again at random. */
    private const val LOOK_TICKS = 100L

    /** Chance per roll that the child plays at all. */
    private const val CHANCE = 0.3f

    /** Base duration of an evening pick; plus a random amount of this again. */
    private const val PLAY_TICKS = 300L

    /** Jump every this many ticks while bouncing. */
    private const val BOUNCE_TICKS = 10L

    /** One-in-this chance per tick of a jump while dancing. */
    private const val DANCE_EVERY = 12

    /** How often a seated child looks for food. */
    private const val EAT_LOOK_TICKS = 20L

    /** Ticks between healing one point. */
    private const val HEAL_TICKS = 10L

    /** Reach at which a child can take its seat. */
    private const val SEAT_REACH = 1.5

    /** Walking speed modifier. */
    private const val SPEED = 0.6f

    /** Drops the state of every child. */
    fun clear() { states.clear() }

    fun forget(child: Villager) { states.remove(child.uuid) }

    /** Runs the evening behaviour of one child for a server AI step. */
    fun onServerAiStep(child: Villager, level: ServerLevel) {
        val now = level.gameTime
        val existing = states[child.uuid]
        // Not sitting by plan and not driven: make sure the child isn't left seated
        if (existing?.plan !is Plan.Sit && !Drivers.hasVillager(child, level))
            Poses.standUp(child)
        // Pending healing is applied even outside the evening, because state outlives the plan.
        if (existing != null) heal(child, now, existing)

        // eatingUntil of -1 means not eating. While a meal runs, the rest of the step is skipped,
        // so no plan advances or ends until it is over. Sleeping cuts the meal short, and the
        // finished meal's value is added to the pending healing.
        if (existing != null && existing.eatingUntil >= 0L) {
            if (now < existing.eatingUntil && !child.isSleeping) {
                Eating.tick(child, level, existing.eatingUntil)
                return  // still eating
            }
            existing.eatingUntil = -1L
            existing.healing += Eating.finish(child, level)
        }

        val upLate = Evening.upLate(child, level)
        // A child up late counts as being in the evening at any hour, and only the REST activity
        // is ignored for it.
        val evening = (EveningHours.eveningClock(level.overworldClockTime) || upLate)
            && !child.isSleeping
            && QUIET.none { child.brain.isActive(it) && !(upLate && it == Activity.REST) }  // a child up late ignores REST
            && !Drivers.hasVillager(child, level)

        if (!evening) {
            // Only the plan is ended. The state, including nextLook and pending healing, stays
            // until forget or clear.
            if (existing != null) end(child, existing)
            return
        }

        // State is created lazily, and only during the evening.
        val state = existing ?: State().also { states[child.uuid] = it }
        val plan = state.plan
        // An expired plan ends here, and the step returns. A new roll waits for nextLook on a
        // later step.
        if (plan != null && now >= plan.until) {
            end(child, state)
            return
        }
        when (plan) {
            null -> {
                if (now >= state.nextLook) {
                    // The next roll comes 100 to 199 ticks later, whether or not this one picks a
                    // plan.
                    state.nextLook = now + LOOK_TICKS + child.random.nextInt(100)
                    choose(child, level, state)
                }
            }
            is Plan.Sit -> sit(child, level, state, plan)
            is Plan.Bounce -> bounce(child, level, state, plan)
            is Plan.Dance -> dance(child, level, state, plan)
        }
    }

    // What the child is doing once it has arrived, or null.
    fun doing(child: Villager): Kind? = when (states[child.uuid]?.takeIf { it.arrived }?.plan) {
        null -> null
        is Plan.Sit -> Kind.SIT
        is Plan.Bounce -> Kind.BOUNCE
        is Plan.Dance -> Kind.DANCE
    }

    // Debug summary of a child's state.
    fun describe(child: Villager): String = states[child.uuid]?.let {
        "${it.plan} arrived=${it.arrived} nextLook=${it.nextLook} walkClosest=${it.walkClosest} walkProgressAt=${it.walkProgressAt}"
    } ?: "no state"

    /** One roll: with [CHANCE], try the kinds in random order and take the first one available. */
    private fun choose(child: Villager, level: ServerLevel, state: State) {
        // A forced kind skips the chance roll.
        if (onlyForTesting == null && child.random.nextFloat() >= CHANCE) return

        val now = level.gameTime
        // One end tick is shared by every candidate, 300 to 599 ticks from now.
        val until = now + PLAY_TICKS + child.random.nextInt(300)
        val candidates = onlyForTesting?.let { listOf(it) }
            ?: Kind.entries.shuffled(Random(child.random.nextLong()))
        for (kind in candidates) {
            val plan: Plan? = when (kind) {
                Kind.DANCE -> Jukeboxes.playing(level, child.blockPosition(), RANGE).firstOrNull()
                    ?.let { Plan.Dance(it, until) }
                Kind.SIT -> Resting.seat(child, level, RANGE)?.let { Plan.Sit(it, until) }
                Kind.BOUNCE -> Resting.freeCushions(child, level, RANGE).firstOrNull()
                    ?.let { Plan.Bounce(it.uuid, until) }
            }
            if (plan != null) {
                state.plan = plan
                state.arrived = false
                state.standAt = null
                // Resets the walk watchdog so time spent on an earlier plan does not count against
                // this one.
                state.walkClosest = Double.MAX_VALUE
                state.walkProgressAt = now
                return
            }
        }
    }

    /** Walk to the seat, sit, and sit for a while. */
    private fun sit(child: Villager, level: ServerLevel, state: State, plan: Plan.Sit) {
        val place = plan.place
        if (!state.arrived) {
            if (place.seat != null) {
                val seat = Resting.seatEntity(level, place.seat, child)
                if (seat == null) { end(child, state); return }
                if (!walk(child, level, state, seat.blockPosition(), SEAT_REACH)) return
                // If riding is refused, the plan ends rather than retrying.
                if (!child.startRiding(seat)) { end(child, state); return }
            } else {
                if (!Resting.blockFree(level, place.spot, child)) { end(child, state); return }
                // Seats the child steps onto need a closer approach
                val reach = if (Seats.stepsOnto(level, place.spot, child)) 0.6 else SEAT_REACH
                if (!walk(child, level, state, place.spot, reach)) return
                if (!BlockSeats.sitOn(level, child, place.spot)) { end(child, state); return }
            }
            state.arrived = true
            child.setAttached(VawAttachments.REST_POSE, RestPose.SITTING)
            Poses.face(child, place)
        }
        // The seat is re-checked every tick after arrival, so being knocked off or losing the
        // block ends the plan.
        if (place.seat != null) {
            // No longer on a seat entity
            if (!Resting.isSeat(child.vehicle)) { end(child, state); return }
        } else if (!BlockSeats.isOurs(child.vehicle) || level.getBlockState(place.spot).`is`(Resting.SEAT_BLOCKS) != true) {
            // Off our block seat, or the block is no longer a seat
            end(child, state); return
        } else Poses.face(child, place)  // keep facing the seat's way
        eat(child, level, state)
    }

    /**
     * Walk to a free cushion, then keep it as the walk target and jump on it
     * every [BOUNCE_TICKS].
     */
    private fun bounce(child: Villager, level: ServerLevel, state: State, plan: Plan.Bounce) {
        // The cushion is looked up by UUID each tick and must still be alive and a seat.
        val cushion = level.getEntity(plan.cushion).takeIf { it?.isAlive == true && Resting.isSeat(it) }
        if (cushion == null) { end(child, state); return }
        if (!state.arrived) {
            // Whether the cushion is free is checked only while approaching.
            if (!Resting.free(level, cushion, child)) { end(child, state); return }
            if (!walk(child, level, state, cushion.blockPosition(), 0.4)) return
            state.arrived = true
        }
        // Hold the cushion as walk target so the child stays on it
        child.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(cushion.blockPosition(), SPEED, 0))
        // At most one jump every 10 ticks, and only from the ground.
        if (child.onGround() && level.gameTime % BOUNCE_TICKS == 0L) child.jumpControl.jump()
    }

    /**
     * Dance by a playing jukebox: walk to a spot near it, look at it, and hop
     * now and then.
     */
    private fun dance(child: Villager, level: ServerLevel, state: State, plan: Plan.Dance) {
        if (!Jukeboxes.isPlaying(level, plan.jukebox)) { end(child, state); return }
        // The dance spot is chosen once per plan and kept. If no spot is found, the plan ends.
        val spot = state.standAt
            ?: Gathering.spotAround(level, plan.jukebox, child.random)?.also { state.standAt = it }
            ?: run { end(child, state); return }
        child.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(plan.jukebox))
        if (!state.arrived) {
            if (!walk(child, level, state, spot, 1.0)) return
            state.arrived = true
        }
        // Closeness 1 lets the child stay within a block of its spot.
        child.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(spot, SPEED, 1))
        if (child.onGround() && child.random.nextInt(DANCE_EVERY) == 0) child.jumpControl.jump()
    }

    private fun eat(child: Villager, level: ServerLevel, state: State) {
        // Food is looked for every 20 ticks, and only when the child is hungry.
        if (level.gameTime % EAT_LOOK_TICKS == 0L && Breeding.hungry(Foods.foodLevel(child))) {
            val inventory = child.inventory
            val slot = (0 until inventory.containerSize).firstOrNull { slot ->
                val stack = inventory.getItem(slot)
                Foods.readyToEat(level, stack) && Foods.eats(child, stack)
            }
            if (slot != null) {
                // Exactly one item is taken from the first slot that is ready and edible.
                state.eatingUntil = Eating.start(child, level, inventory.removeItem(slot, 1))
            }
        }
    }

    private fun heal(child: Villager, now: Long, state: State) {
        if (state.healing > 0 && now % HEAL_TICKS == 0L) {
            // At full health, any remaining healing is discarded.
            if (child.health >= child.maxHealth) {
                state.healing = 0
                return
            }
            // One point heals every 10 ticks while points remain.
            child.heal(1.0f)
            state.healing -= 1
        }
    }

    /** True once within reach; ends the plan when no progress is made within the timeout. */
    private fun walk(child: Villager, level: ServerLevel, state: State, target: BlockPos, reach: Double): Boolean {
        val now = level.gameTime
        val centre = Vec3.atBottomCenterOf(target)
        val distance = sqrt(
            (centre.x - child.x) * (centre.x - child.x)
                + (centre.z - child.z) * (centre.z - child.z)
        )
        // Reach is measured horizontally only, with height allowed within 1.5 blocks. Standing in
        // the target block also counts, which matters for the 0.4 cushion reach.
        if ((distance <= reach || child.blockPosition() == target) && abs(child.y - centre.y) < 1.5) {
            child.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            return true
        }
        // Progress only counts when the child is at least 0.5 blocks closer than its best so far,
        // so jitter does not reset the timeout. With a best of 10.0, reaching 9.6 does not count,
        // but 9.4 does.
        if (distance < state.walkClosest - 0.5) {
            state.walkClosest = distance
            state.walkProgressAt = now
        }
        // With no such progress for longer than the configured timeout, the plan is dropped as
        // unreachable.
        if (now - state.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)) {
            end(child, state); return false
        }
        child.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(target, SPEED, 0))
        return false
    }

    private fun end(child: Villager, state: State) {
        // Only sitting plans stand the child up, and the walk target is cleared only if a plan
        // existed.
        if (state.plan is Plan.Sit) Poses.standUp(child)
        if (state.plan != null) child.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        state.plan = null
        state.arrived = false
        state.standAt = null
    }

    /** What a child can do of an evening. */
    enum class Kind { SIT, BOUNCE, DANCE }

    /** What a child is doing this evening, and until which game tick. */
    private sealed interface Plan {
        val until: Long

        data class Sit(val place: Resting.Place, override val until: Long) : Plan
        data class Bounce(val cushion: UUID, override val until: Long) : Plan
        data class Dance(val jukebox: BlockPos, override val until: Long) : Plan
    }

    private class State {
        var plan: Plan? = null
        var arrived = false
        var nextLook = 0L
        var standAt: BlockPos? = null
        // Walk-progress watchdog used by walk.
        var walkClosest = Double.MAX_VALUE
        var walkProgressAt = 0L
        var eatingUntil = -1L
        /**
         * Healing points still to be applied, one per HEAL_TICKS.
         */
        var healing = 0
    }

    /** Activities during which a child doesn't play. */
    private val QUIET = listOf(
        Activity.REST, Activity.PANIC, Activity.HIDE,
        Activity.PRE_RAID, Activity.RAID,
    )
}
