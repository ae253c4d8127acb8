package dev.garnorio.vaw.world

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.config.CullingMode
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.animal.PenGate
import dev.garnorio.vaw.mixin.MobGoalsAccessor
import java.util.UUID
import kotlin.math.sqrt
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.Leashable
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.goal.Goal
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import net.minecraft.world.phys.Vec3

/**
 * Animals a villager is carrying on its back or leading on a lead, and the steering that brings a
 * led animal after its holder.
 */
object Transport {
    private val byAnimal = HashMap<UUID, UUID>()
    private val byVillager = HashMap<UUID, UUID>()
    private val progress = HashMap<UUID, Progress>()

    fun idle(): Boolean = byAnimal.isEmpty()

    /**
     * Only carriable animals ride: anything else leads on its lead, and only when it can walk to the
     * villager, directly or through a nearby gate.
     */
    fun begin(villager: Villager, animal: LivingEntity, now: Long, gates: GateSearch? = null): Boolean {
        if (animal.isPassenger || animal.uuid in byAnimal || villager.uuid in byVillager) return false
        val carried = carryable(animal)
        if (!carried && CoreConfig.get(CoreConfig.CULLING_MODE) == CullingMode.OVER_FENCE) return false
        if (!carried && (animal !is Leashable || animal.isLeashed)) return false

        // The hold is recorded before any path probe so that pathTypeThrough already treats
        // phaseable blocks as open for this animal, and the gate search is stored first because
        // canLeadOut reads it.
        hold(villager, animal, now)
        if (gates != null) searches[villager.uuid] = gates
        val seated = if (carried) animal.startRiding(villager, true, true)
        else canLeadOut(villager, animal) &&
                run { (animal as Leashable).setLeashedTo(villager, true); true }
        // A failed seat or lead goes through release, which also drops the stored gate search and
        // any waypoint.
        if (!seated) {
            release(animal.uuid)
            return false
        }
        return true
    }

    private fun hold(villager: Villager, animal: LivingEntity, now: Long) {
        byAnimal[animal.uuid] = villager.uuid
        byVillager[villager.uuid] = animal.uuid
        progress[villager.uuid] = Progress(animal.position(), now)
        animal.brain.eraseMemory(MemoryModuleType.TEMPTING_PLAYER)
    }

    /**
     * Whether the animal can be led to the villager: directly, or through a nearby gate, which then
     * becomes the villager's waypoint.
     */
    private fun canLeadOut(villager: Villager, animal: LivingEntity): Boolean {
        val mob = animal as? Mob ?: return false
        // An animal neither on the ground nor in liquid is accepted without any path check.
        if (!mob.onGround() && !mob.isInLiquid()) return true
        val here = villager.blockPosition()
        val direct = pathable(mob, here, null)
        if (direct) {
            // A direct path clears any waypoint left from an earlier escort.
            waypoints.remove(villager.uuid)
            return true
        }
        // Any gate found is enough to accept the lead; a waypoint is set only for the nearest gate
        // reachable within the probe length.
        val gates = gatesNear(mob, searches[villager.uuid])
        if (gates.isEmpty()) return false

        val gate = gates.firstOrNull { pathable(mob, it, probeLength(mob, it)) }
        if (gate != null) waypoints[villager.uuid] = gate
        return true
    }

    private fun probeLength(mob: Mob, gate: BlockPos): Int =
        PenGate.probeLength(sqrt(gate.distSqr(mob.blockPosition())))

    fun gateOf(villager: Villager): BlockPos? = waypoints[villager.uuid]

    data class GateSearch(val centre: BlockPos, val radius: Int)

    private val searches = HashMap<UUID, GateSearch>()
    private val waypoints = HashMap<UUID, BlockPos>()
    private const val GATE_REACHED = 0.75
    private const val GATE_MEET = 3.0
    private const val PROBE_PATH_LENGTH = 32
    private const val GATE_SCAN = 8
    private const val GATE_CANDIDATES = 4
    private const val LEAD_REACH = 12.0
    private const val PROGRESS = 1.0
    private const val REPLAN_TICKS = 40L
    private const val ARM_HEIGHT = 0.47
    private const val SEAT_SIDE = 0.58
    private const val SEAT_FORWARD = 0.48
    private const val DEGREES_TO_RADIANS = 0.017453292F

    private fun pathable(mob: Mob, target: BlockPos, length: Int?): Boolean {
        // Probing stops the mob's current navigation, so its existing path is lost.
        mob.navigation.stop()
        val path = if (length == null) {
            mob.navigation.createPath(target, 1)
        } else {
            mob.navigation.createPath(target, 1, length)
        }
        // A null path counts as unreachable.
        return path?.canReach() ?: false
    }

    fun canWalkToAny(mob: Mob, targets: List<BlockPos>): Boolean {
        if (!mob.onGround() && !mob.isInLiquid()) return true
        return targets.any { pathable(mob, it, PROBE_PATH_LENGTH) }
    }

    /** Phaseable blocks around the search centre, nearest to the mob first. */
    fun gatesNear(mob: Mob, search: GateSearch?): List<BlockPos> {
        val level = mob.level()
        val mobAt = mob.blockPosition()
        val centre = search?.centre ?: mobAt
        val reach = if (search != null) PenGate.searchReach(search.radius) else GATE_SCAN
        val found = ArrayList<BlockPos>()
        val at = BlockPos.MutableBlockPos()
        // Three layers around the mob's own Y, while the horizontal square is centred on the
        // search centre. With GATE_SCAN 8 that is 17 × 17 × 3 = 867 blocks.
        for (dy in -1..1) {
            for (dx in -reach..reach) {
                for (dz in -reach..reach) {
                    at.set(centre.x + dx, mobAt.y + dy, centre.z + dz)
                    // Unloaded positions are skipped.
                    if (level.isLoaded(at) && level.getBlockState(at).`is`(VawTags.LEASH_PHASEABLE)) {
                        found.add(at.immutable())
                    }
                }
            }
        }
        // At most GATE_CANDIDATES positions are kept, nearest to the mob rather than to the
        // centre.
        return found.sortedBy { it.distSqr(mobAt) }.take(GATE_CANDIDATES)
    }

    private fun carryable(animal: LivingEntity): Boolean =
        BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(animal.type).`is`(VawTags.CARRYABLE)

    /** Carried on somebody's back, not merely held on a lead. */
    fun carried(animal: LivingEntity): Boolean = holds(animal) && carryable(animal)

    fun held(level: ServerLevel, villager: Villager): LivingEntity? {
        val id = byVillager[villager.uuid] ?: return null
        val animal = level.getEntity(id) as? LivingEntity
        if (animal != null && animal.isAlive) return animal
        // An animal that is missing from this level or dead ends the hold.
        release(id)
        return null
    }

    /** Animals riding or leashed to the villager that are not held by it. */
    fun strays(level: ServerLevel, villager: Villager): List<LivingEntity> {
        val riding = villager.passengers.filterIsInstance<LivingEntity>()
            .filter { it.isAlive && !holds(it) }
        val leashed = level.getEntitiesOfClass(
            Mob::class.java, villager.boundingBox.inflate(LEAD_REACH),
        ) { it.isAlive && (it as? Leashable)?.leashHolder == villager && !holds(it) }
        return riding + leashed
    }

    /** Only when the record is clean: one holder, one animal. */
    fun adopt(villager: Villager, animal: LivingEntity, now: Long): Boolean {
        if (villager.uuid in byVillager || animal.uuid in byAnimal) return false
        hold(villager, animal, now)
        return true
    }

    /** Whether the animal is no longer riding, or leashed to, the villager. */
    fun slipped(villager: Villager, animal: LivingEntity): Boolean =
        if (carryable(animal)) animal.vehicle != villager
        else (animal as? Leashable)?.leashHolder != villager

    fun stalled(villager: Villager, animal: LivingEntity, now: Long): Boolean {
        val record = progress.getOrPut(villager.uuid) { Progress(animal.position(), now) }
        // PROGRESS is compared with a squared distance, so only a move of more than one block
        // restarts the clock.
        if (animal.position().distanceToSqr(record.at) > PROGRESS) {
            record.at = animal.position()
            record.since = now
        }
        // Counts ticks since the last real move, not since the escort began.
        return now - record.since > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS)
    }

    /** Back to whatever it was doing.  Safe against an animal already loose. */
    fun release(animal: LivingEntity) {
        // Dismount and unleash before forgetting the hold, because savedLeash and onLoad check
        // holds().
        if (animal.isPassenger) animal.stopRiding()
        (animal as? Leashable)?.takeIf { it.isLeashed }?.removeLeash()
        release(animal.uuid)
    }

    private class Progress(var at: Vec3, var since: Long) { var replannedAt: Long = since }

    private fun release(animalId: UUID) {
        // A missing record returns early, so releasing twice does nothing.
        val villager = byAnimal.remove(animalId) ?: return
        byVillager.remove(villager)
        progress.remove(villager)
        destinations.remove(villager)
        waypoints.remove(villager)
        searches.remove(villager)
    }

    /** Clears the lead on the villager's animal and forgets the hold. */
    fun releaseAll(level: ServerLevel, villager: Villager) {
        val animal = byVillager[villager.uuid] ?: return
        val entity = level.getEntity(animal)
        (entity as? Leashable)?.takeIf { it.isLeashed }?.setLeashData(null)
        release(animal)
    }

    /** A lead held for an escort is not saved. */
    fun savedLeash(animal: Entity, leash: Leashable.LeashData?): Leashable.LeashData? =
        if (!holds(animal)) leash else null

    /**
     * An animal loaded riding a villager that does not hold it is dismounted on the next server task,
     * if it is still unheld by then.
     */
    fun onLoad(entity: Entity, level: ServerLevel) {
        if (entity is LivingEntity && entity !is Villager) {
            if (entity.vehicle !is Villager) return
            if (holds(entity)) return
            // Deferred to the next server task and checked again, since the animal may be adopted
            // in the meantime.
            level.server.execute {
                if (entity.vehicle is Villager && !holds(entity)) entity.stopRiding()
            }
        }
    }

    fun holds(entity: Entity): Boolean = entity.uuid in byAnimal

    /**
     * idle() is checked first so that the common empty case skips the map lookup.
     */
    fun underEscort(entity: Entity): Boolean = !idle() && entity.uuid in byAnimal

    fun maySteer(entity: Entity): Boolean = idle() || entity.uuid !in byAnimal

    fun mayBeTempted(entity: Entity): Boolean = maySteer(entity) && !Meetings.steered(entity)

    fun noneHeld(): Boolean = idle() && Meetings.idle()

    fun forgetTemptation(mob: PathfinderMob) {
        if (!mayBeTempted(mob)) mob.brain.eraseMemory(MemoryModuleType.TEMPTING_PLAYER)
    }

    /**
     * Where a carried passenger sits: beside the vehicle's off-hand side and slightly forward,
     * turned with the vehicle.
     */
    fun carriedSeat(vehicle: Entity, passenger: Entity, dimensions: EntityDimensions, scale: Float, head: Vec3): Vec3 {
        val left = (vehicle as? LivingEntity)?.mainArm == HumanoidArm.LEFT
        // Mirrored to the other side when the vehicle's main arm is the left. With width 0.6 the
        // offset is 0.348.
        val side = dimensions.width() * SEAT_SIDE * if (left) -1.0 else 1.0
        val rider = Vec3(side, 0.0, dimensions.width() * SEAT_FORWARD)
        // Example: with height 1.95 and scale 1, the seat drops 1.0335 below the head plus half
        // the passenger's height.
        val ride = dimensions.height() * 0.53 * scale + passenger.bbHeight / 2.0
        return head.subtract(0.0, ride, 0.0)
            .add(rider.scale(scale.toDouble()).yRot(-vehicle.yRot * DEGREES_TO_RADIANS))
    }

    /**
     * Walks a led animal to its gate waypoint, else to the villager's destination, else after the
     * villager itself.
     */
    fun driveAfter(mob: PathfinderMob, holder: Entity) {
        if (mob.uuid !in byAnimal || mob.isPanicking) return
        val held = byAnimal[mob.uuid]
        var way = held?.let { waypoints[it] }?.let {
            Vec3(it.x + 0.5, it.y.toDouble(), it.z + 0.5)
        }
        // The waypoint is dropped only when the animal is within 0.75 of the gate centre and the
        // holder is within 3.0 of it.
        if (way != null
            && mob.position().distanceTo(way) <= GATE_REACHED
            && holder.position().distanceTo(way) <= GATE_MEET
        ) {
            held?.let { waypoints.remove(it) }
            way = null
        }
        val destination = way
            ?: held?.let { destinations[it] }
        val point = destination ?: holder.position()
        // A destination is approached to 0.25; the holder is approached only to 1.2, so the animal
        // does not push into it.
        val standoff = if (destination != null) CULL_STANDOFF else FOLLOW_STANDOFF
        val gap = point.subtract(mob.position())
        // Inside the standoff no move is issued and the path is left alone.
        if (gap.length() <= standoff) return
        (mob as MobGoalsAccessor).vawGoalSelector().enableControlFlag(Goal.Flag.MOVE)
        // Drop the current path now and then so it is planned again.
        if (held != null) {
            val n = mob.level().gameTime
            val last = progress[held]
            // Counts from the later of the last progress and the last replan. With since 100,
            // stops happen at 140, 180 and so on until the animal moves.
            if (last != null && n - maxOf(last.since, last.replannedAt) >= REPLAN_TICKS) {
                last.replannedAt = n
                mob.navigation.stop()
            }
        }
        // A destination is aimed at exactly; the holder is approached with an accuracy of 1.
        if (destination != null) mob.navigation.moveTo(destination.x, destination.y, destination.z, 0, FOLLOW_SPEED)
        else mob.navigation.moveTo(holder.x, holder.y, holder.z, 1, FOLLOW_SPEED)
    }

    fun aimAt(villager: Villager, target: Vec3) {
        // A destination is stored only while the villager holds an animal, so it is cleared
        // together with the hold.
        if (villager.uuid in byVillager) destinations[villager.uuid] = target
    }

    fun aimAtHolder(villager: Villager) {
        destinations.remove(villager.uuid)
    }

    /** Whether a stalled escort should be given up; a successful rescue keeps it going. */
    fun failing(level: ServerLevel, villager: Villager, animal: LivingEntity, now: Long): Boolean {
        if (!stalled(villager, animal, now)) return false
        // A stalled escort with no possible rescue is given up.
        if (!rescue(level, villager, animal)) return true
        // A rescue gives the animal another chance: restart the no-progress clock at its new position.
        progress[villager.uuid] = Progress(animal.position(), now)
        return false
    }

    fun liftOut(level: ServerLevel, villager: Villager, animal: LivingEntity): Boolean {
        if (!rescue(level, villager, animal)) return false
        waypoints.remove(villager.uuid)
        // The animal now stands beside the villager, so the gate waypoint is no longer needed and
        // the clock restarts.
        progress[villager.uuid] = Progress(animal.position(), level.gameTime)
        return true
    }

    private val destinations = HashMap<UUID, Vec3>()
    private const val FOLLOW_STANDOFF = 1.2
    private const val CULL_STANDOFF = 0.25
    private const val FOLLOW_SPEED = 1.0
    const val LEAD_SLACK = 2.5F

    /** Teleports the animal beside the villager, only when a gate is near it. */
    private fun rescue(level: ServerLevel, villager: Villager, animal: LivingEntity): Boolean {
        val mob = animal as? Mob ?: return false
        // A rescue needs a gate near the animal, so only an animal penned behind a gate is lifted.
        if (gatesNear(mob, searches[villager.uuid]).isEmpty()) return false
        val landing = landingBeside(level, villager, mob) ?: return false
        mob.navigation.stop()
        mob.teleportTo(landing.x, landing.y, landing.z)
        mob.deltaMovement = Vec3.ZERO
        return true
    }

    /** A standing spot within arm's reach of the villager for a mob of this footprint. */
    private fun landingBeside(level: ServerLevel, villager: Villager, mob: Mob): Vec3? {
        val from = villager.blockPosition()
        // The 3 × 3 cells around the villager sorted by squared distance: its own cell (0), then
        // the sides (1), then the corners (2).
        return (-1..1).flatMap { dx -> (-1..1).map { dz -> from.offset(dx, 0, dz) } }
            .sortedBy { it.distSqr(from) }
            .firstNotNullOfOrNull { pos ->
                val at = Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
                val standing = level.getBlockState(pos.below())
                // The block below must not be air and the mob's box must fit.
                if (!standing.isAir && level.noCollision(mob, mob.type.dimensions.makeBoundingBox(at))) at else null
            }
    }

    /** What the holder should do this tick: carry on, wait for its animal, or give up. */
    enum class Pace { GO, WAIT, GIVE_UP }

    fun pace(level: ServerLevel, villager: Villager, now: Long): Pace {
        if (idle()) return Pace.GO
        val animal = held(level, villager) ?: return Pace.GO
        if (slipped(villager, animal)) return Pace.GO
        // A carried animal never holds its carrier back.
        if (carryable(animal)) return Pace.GO
        if (failing(level, villager, animal, now)) return Pace.GIVE_UP

        (animal as? PathfinderMob)?.let { driveAfter(it, villager) }

        // While a gate waypoint is set the villager keeps going, so the animal is not waiting on a
        // villager that is waiting on it.
        if (villager.uuid in waypoints) return Pace.GO
        // Waits only when the animal is more than 2.5 away.
        return if (villager.distanceTo(animal) > LEAD_SLACK) Pace.WAIT else Pace.GO
    }

    fun phasesThrough(entity: Entity, state: BlockState): Boolean =
        !idle() && entity.uuid in byAnimal && state.`is`(VawTags.LEASH_PHASEABLE)

    /** Held animals path through phaseable blocks as if they were open. */
    fun pathTypeThrough(context: PathfindingContext, mob: Mob, x: Int, y: Int, z: Int): PathType? {
        if (mob.uuid !in byAnimal) return null
        if (!context.getBlockState(BlockPos(x, y, z)).`is`(VawTags.LEASH_PHASEABLE)) return null
        return asIfOpen(context, x, y, z)
    }

    private fun asIfOpen(context: PathfindingContext, x: Int, y: Int, z: Int): PathType {
        // At the bottom of the world there is no block below to classify.
        if (y < context.level().minY + 1) return PathType.OPEN
        // The phaseable block takes its type from the block beneath it, as if standing on that
        // block; water, lava and walkable ground below all make it OPEN.
        return when (context.getPathTypeFromState(x, y - 1, z)) {
            PathType.OPEN,
            PathType.WATER, PathType.LAVA,
            PathType.WALKABLE -> PathType.OPEN
            PathType.FIRE -> PathType.FIRE
            PathType.DAMAGING -> PathType.DAMAGING
            PathType.STICKY_HONEY -> PathType.STICKY_HONEY
            PathType.POWDER_SNOW -> PathType.ON_TOP_OF_POWDER_SNOW
            PathType.DAMAGE_CAUTIOUS -> PathType.DAMAGE_CAUTIOUS
            PathType.TRAPDOOR -> PathType.ON_TOP_OF_TRAPDOOR
            else -> WalkNodeEvaluator
                .checkNeighbourBlocks(context, x, y, z, PathType.WALKABLE)
        }
    }

    /**
     * Drops every record without touching leads or passengers.
     */
    fun clear() {
        byAnimal.clear()
        byVillager.clear()
        progress.clear()
        destinations.clear()
        waypoints.clear()
        searches.clear()
    }
}
