package dev.garnorio.vaw.school

import dev.garnorio.vaw.api.RestPose
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.api.VawAttachments
import dev.garnorio.vaw.world.BlockSeats
import dev.garnorio.vaw.world.Seats
import java.util.UUID
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity

/**
 * Runs school hours for villagers: a teacher keeps near its lectern, and attending
 * villagers walk to a free seat by a lectern and sit there.
 *
 * Walk-targets are rewritten **only when the destination changes** so pathfinding can
 * finish.
 *
 * A pupil that stops getting closer to its seat gives it up, and the seat is remembered
 * for a while ([skipped]) so it doesn't immediately retry the same unreachable seat.
 */
object Schooling {

    private class Pupil(
        val lectern: BlockPos,
        val seat: Schools.Seat,
        var seated: Boolean,
        var closest: Double,  // nearest approach to the seat spot
        var progressAt: Long, // last tick we got meaningfully closer
    )

    private val pupils = HashMap<UUID, Pupil>()

    /** Seats a pupil couldn't reach, with the tick until which to steer clear of them. */
    private val skipped = HashMap<UUID, HashMap<BlockPos, Long>>()

    /** Rate-limits scanning + seat-assignment per villager: the next tick each may attempt it. */
    private val nextLook = HashMap<UUID, Long>()

    /** Teachers currently being walked back to their lectern. */
    private val returning = HashSet<UUID>()

    // Activities during which a villager neither teaches nor goes to school.
    private val QUIET: List<Activity> = listOf(
        Activity.REST, Activity.PANIC, Activity.HIDE, Activity.PRE_RAID, Activity.RAID,
    )

    /** How often (ticks) a villager may look for a school seat. */
    private const val LOOK_TICKS = 100L

    private const val SPEED = 0.5f
    private const val PROGRESS = 1.0   // counted as progress when the distance shrinks 1 block
    private const val UNREACHABLE_TICKS = 200L  // ~10s of no progress ⇒ give up the seat
    private const val SKIP_TICKS = 1200L        // keep a skipped seat off the list for a minute
    private const val BACK_AT = 2      // distance to the lectern a straying teacher is walked back to
    private const val STOCK_TICKS = 20 // how often (ticks) the lectern-keeper checks for a book

    fun has(villager: Villager): Boolean =
        pupils.containsKey(villager.uuid) || returning.contains(villager.uuid)

    /** One-line description of a villager's school state. */
    fun describe(villager: Villager): String {
        val pupil = pupils[villager.uuid]
        if (pupil != null) {
            return "pupil(lectern=${pupil.lectern} seat=${pupil.seat} seated=${pupil.seated})"
        }
        val next = nextLook[villager.uuid]
        val attends = attends(villager)
        val level = villager.level() as ServerLevel
        val hours = Schools.hours(level, villager.position())
        // The filter skips no seat, so this reports the seat that would be chosen ignoring recent
        // failures.
        return "no school, next look $next, attends=$attends hours=$hours seat=" +
            Schools.seatFor(level, villager) { false }
    }

    /**
     * Drops every per-villager record, including remembered unreachable seats.
     */
    fun forget(villager: Villager) {
        pupils.remove(villager.uuid)
        nextLook.remove(villager.uuid)
        skipped.remove(villager.uuid)
        returning.remove(villager.uuid)
    }

    fun clear() {
        pupils.clear()
        nextLook.clear()
        skipped.clear()
        returning.clear()
    }

    /**
     * Per-tick school management: a teacher keeps near its lectern; an attending villager
     * walks to a seat and sits in it.
     *
     * @return `true` when this tick's movement of [villager] is handled here; `false` when
     *     they're free to wander.
     */
    fun onServerAiStep(villager: Villager, level: ServerLevel): Boolean {
        val hours = Schools.hours(level, villager.position())

        // The villager's job site, if it is in this level.
        val jobSite: BlockPos? = villager.brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null)
            ?.takeIf { it.dimension() == level.dimension() }?.pos()

        // Throttled: a teaching villager periodically gets its books stocked.
        if ((villager.tickCount + villager.id) % STOCK_TICKS == 0 &&
            Schools.teaches(villager, level, jobSite) != null) {
            WikiBooks.stock(villager)
        }

        // The lectern this villager teaches at; `null` when it isn't school hours or it doesn't teach.
        val home: BlockPos? =
            if (hours && awake(villager)) Schools.teaches(villager, level, jobSite) else null

        // A teacher is handled before any pupil logic, so a villager that teaches never takes a
        // seat this tick. Not teaching ends any walk back.
        if (home != null) return keepNear(villager, level, home)
        returning.remove(villager.uuid)

        // During school hours an attending villager goes to (or stays at) its seat;
        // otherwise any seat it held is given up.
        val pupil = pupils[villager.uuid]
        return if (hours && awake(villager) && attends(villager)) {
            if (pupil != null) attend(villager, level, pupil)
            else seek(villager, level)
        } else {
            if (pupil != null) leave(villager, pupil)
            false
        }
    }

    /**
     * Does [villager] go to school when it can? The [VawApi] school provider decides first;
     * absent that, children always, and adults only without a trade (jobless or nitwits).
     */
    private fun attends(villager: Villager): Boolean {
        VawApi.schoolProvider?.attends(villager)?.let { return it }
        return villager.isBaby || villager.villagerData.profession().let {
            it.`is`(VillagerProfession.NONE) || it.`is`(VillagerProfession.NITWIT)
        }
    }

    /** Awake and not resting, panicking, hiding or in a raid. */
    private fun awake(villager: Villager): Boolean =
        !villager.isSleeping && QUIET.none { villager.brain.isActive(it) }

    private fun keepNear(villager: Villager, level: ServerLevel, lectern: BlockPos): Boolean {
        // The teacher stands on the nearest teacher spot around the lectern, facing the class;
        // with no spots at all it is only kept within range of the lectern.
        val spots = Schools.teacherSpots(level, lectern)
        if (spots.isEmpty()) return keepInArea(villager, lectern)
        // Standing on a spot clears the walk target and stops navigation so the teacher stays put
        // rather than drifting.
        if (spots.contains(villager.blockPosition())) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.navigation.stop()
            Seats.face(villager, Schools.teacherFacing(level, lectern))
            return true
        }
        // spots is non-empty here, so minBy cannot throw.
        val target = spots.minBy { it.distSqr(villager.blockPosition()) }
        walkTo(villager, target, 0)
        return true
    }

    /**
     * Walks a teacher that strayed too far from its [lectern] back until it is within
     * [BACK_AT] blocks. Returns `true` while it is being walked back.
     */
    private fun keepInArea(villager: Villager, lectern: BlockPos): Boolean {
        // Two thresholds: the teacher is walked back only after straying 6.5 blocks or more, and
        // then until it is within BACK_AT. Between the two it wanders freely unless already
        // returning.
        val far = !villager.blockPosition().closerThan(lectern, 6.5)
        // Once heading back, `returning` keeps it walking until it is close to the lectern.
        if (!far && !returning.contains(villager.uuid)) return false
        return if (villager.blockPosition().closerThan(lectern, BACK_AT.toDouble())) {
            returning.remove(villager.uuid)
            false
        } else {
            returning.add(villager.uuid)
            walkTo(villager, lectern, BACK_AT)
            true
        }
    }

    /** Rate-limits this villager's search, then heads off to a free seat. */
    private fun seek(villager: Villager, level: ServerLevel): Boolean {
        val now = level.gameTime
        val next = nextLook[villager.uuid]
        // A villager with no entry compares against Long.MIN_VALUE, so its first look happens at
        // once.
        if (now < (next ?: Long.MIN_VALUE)) return false
        // The next look is booked before the ground, vehicle and leash checks. A villager that
        // fails them still waits LOOK_TICKS before trying again.
        nextLook[villager.uuid] = now + LOOK_TICKS
        if (!villager.onGround() || villager.vehicle != null || villager.isLeashed) return false
        return assign(villager, level)
    }

    /** Adopts a free seat beside a lectern, if any, skipping seats it recently failed to reach. */
    private fun assign(villager: Villager, level: ServerLevel): Boolean {
        val now = level.gameTime
        val skips = skipped[villager.uuid]
        val found = Schools.seatFor(level, villager) { (skips?.get(it) ?: Long.MIN_VALUE) > now }
            ?: return false
        val (lectern, seat) = found
        // closest starts at Double.MAX_VALUE so the first measured distance always counts as
        // progress. progressAt = now starts the unreachable clock at adoption.
        pupils[villager.uuid] = Pupil(lectern, seat, seated = false, closest = Double.MAX_VALUE, progressAt = now)
        return attend(villager, level, pupils.getValue(villager.uuid))
    }

    /**
     * Walks to the seat, then takes it.
     *
     * A pupil that stops getting closer for too long gives the seat up, and the seat is
     * remembered as skipped for a while so it isn't retried at once.
     */
    private fun attend(villager: Villager, level: ServerLevel, pupil: Pupil): Boolean {
        val now = level.gameTime
        // Already seated: keep facing the lectern, or give up once no longer sitting.
        if (pupil.seated) {
            // seated means a seat was taken. Once the villager is no longer actually sitting, the
            // seat is dropped and seeking may restart at once.
            if (!Seats.seated(villager)) return drop(villager, pupil)
            Seats.face(villager, Schools.facing(pupil.seat.spot, pupil.lectern))
            return true
        }

        if (Schools.atSeat(villager, pupil.seat.spot)) {
            // No seat actually taken ⇒ release the pupil rather than hold it on the path.
            if (!sit(villager, level, pupil.seat)) return drop(villager, pupil)
            pupil.seated = true
            villager.setAttached(VawAttachments.REST_POSE, RestPose.SITTING)
            Seats.face(villager, Schools.facing(pupil.seat.spot, pupil.lectern))
            return true
        }

        // Distance is taken to the centre of the seat block, in blocks, so it compares directly
        // with PROGRESS.
        val distance = sqrt(pupil.seat.spot.distToCenterSqr(villager.position()))
        // The best distance must beat the previous best by more than PROGRESS to count. With
        // closest at 10.0, a distance of 9.5 is not progress but 8.9 is. Small wobbles along the
        // path therefore don't reset the give-up clock.
        if (distance < pupil.closest - PROGRESS) {
            pupil.closest = distance
            pupil.progressAt = now
        }
        // The seat is abandoned only when more than UNREACHABLE_TICKS pass without progress. With
        // progressAt 1000, the pupil gives up at tick 1201.
        if (now - pupil.progressAt > UNREACHABLE_TICKS) {
            // assign's filter treats this seat as taken while its expiry is later than the current
            // tick, so other seats are tried first for SKIP_TICKS.
            skipped.getOrPut(villager.uuid) { HashMap() }[pupil.seat.spot] = now + SKIP_TICKS
            return drop(villager, pupil)
        }

        walkTo(villager, pupil.seat.spot, 0)
        return true
    }

    /**
     * Rides the seat's cushion if it is still a free seat, or sits on the seat block when
     * there is no cushion.
     */
    private fun sit(villager: Villager, level: ServerLevel, seat: Schools.Seat): Boolean {
        val cushion = seat.cushion ?: return BlockSeats.sitOn(level, villager, seat.spot)
        val chair = level.getEntity(cushion)
        // startRiding is only attempted once the entity is confirmed to still be a seat and its
        // cushion is free for this villager.
        return chair != null && Seats.isSeat(chair) &&
            Seats.cushionFree(level, chair, villager) && villager.startRiding(chair)
    }

    /** Gives up the seat; the villager may look for a school again right away. */
    private fun drop(villager: Villager, pupil: Pupil): Boolean {
        leave(villager, pupil)
        // Clearing nextLook lets seek retry on the next tick. A plain leave at the end of school
        // hours keeps the throttle.
        nextLook.remove(villager.uuid)
        return false
    }

    /** Stands the pupil up (releasing the seat) and lets it wander again. */
    private fun leave(villager: Villager, pupil: Pupil) {
        if (pupil.seated) Seats.standUp(villager)
        pupils.remove(villager.uuid)
        villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
    }

    /** Rewrites the walk target only when the destination changes, so pathfinding can complete. */
    private fun walkTo(villager: Villager, at: BlockPos, closeEnoughDist: Int) {
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        // An identical target and distance leaves the existing memory in place. Replacing it every
        // tick would restart the path.
        if (current != null &&
            current.target.currentBlockPosition() == at &&
            current.closeEnoughDist == closeEnoughDist) return
        villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(at, SPEED, closeEnoughDist))
    }
}
