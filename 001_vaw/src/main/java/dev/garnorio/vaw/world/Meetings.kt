package dev.garnorio.vaw.world

import dev.garnorio.vaw.logic.animal.MeetFacts
import dev.garnorio.vaw.logic.animal.Meeting

import java.util.HashMap
import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Leashable
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager

/** Villagers steering animals toward themselves; not thread-safe. */
object Meetings {
    /** One villager steering one animal. */
    private class Meet(val animal: UUID, var goal: BlockPos? = null, var plannedAt: Long = Long.MIN_VALUE, var drivenAt: Long)

    /** Villager → what it is steering. */
    private val byVillager = HashMap<UUID, Meet>()

    /** Animal → its shepherd, a reverse index so no scan of [byVillager] is needed per animal. */
    private val byAnimal = HashMap<UUID, UUID>()

    /** Navigation speed for a steered walk. */
    private const val SPEED = 1.0

    /** Blocks a target may drift before the steered walk is re-planned from the new position. */
    private const val GOAL_SLACK = 1

    /** How long a steered animal stays held after its last drive. */
    private const val LAPSE_TICKS = 40L

    /**
     * True when no animal is held, so callers can skip the per-entity lookups below.
     */
    fun idle(): Boolean = byAnimal.isEmpty()

    /** Whether [entity] is being walked by a shepherd right now. */
    fun steered(entity: Entity): Boolean {
        if (idle()) return false
        val meet = byVillager[byAnimal[entity.uuid] ?: return false] ?: return false
        // An animal stays held for LAPSE_TICKS after its last drive: driven at tick 100, it is
        // still steered at 140 but not at 141.
        return entity.level().gameTime - meet.drivenAt <= LAPSE_TICKS
    }

    /**
     * Walk [animal] toward the villager's own square, recording the drive; ends the villager's
     * meeting instead when the animal may not be steered.
     */
    fun steer(villager: Villager, animal: LivingEntity, now: Long) {
        val mob = animal as? PathfinderMob
        // An animal that is not a PathfinderMob, or may not be steered, ends the villager's
        // meeting so the earlier animal is not left walking toward him.
        if (mob == null || !Meeting.maySteer(factsOf(villager, mob))) {
            end(villager)
            return
        }
        // The meeting is reused only for the same animal; a new animal first ends the old meeting,
        // which stops the previous animal and clears its reverse entry.
        val meet =
            byVillager[villager.uuid]
                ?.takeIf { it.animal == mob.uuid }
                ?: Meet(mob.uuid, drivenAt = now).also {
                    end(villager)
                    byVillager[villager.uuid] = it
                    // This overwrites any other villager's claim on the animal; that villager's
                    // own entry stays until he ends or forgets it.
                    byAnimal[mob.uuid] = villager.uuid
                    // erased once when the meeting starts, so a tempting player does not pull the
                    // animal away
                    mob.brain.eraseMemory(MemoryModuleType.TEMPTING_PLAYER)
                }
        // The drive is recorded before the panic check, so a panicking animal stays held even
        // though no walk is issued.
        meet.drivenAt = now
        if (mob.isPanicking) return
        val goal = goalOf(villager)
        val current = meet.goal
        val navigation = mob.navigation
        val walking =
            current != null &&
                !navigation.isDone &&
                navigation.targetPos == current
        // an unmoved villager must not re-plan every tick: the goal changes only when he does, or
        // when it first needs computing
        if (!Meeting.replan(
                planned = current != null,
                sincePlanned = now - meet.plannedAt,
                goalMoved = current == null || current.distManhattan(goal) > GOAL_SLACK,
                walkingThere = walking,
            )
        ) {
            // Meeting.replan decides; with no re-plan the current walk is left alone.
            return
        }
        meet.goal = goal
        meet.plannedAt = now
        // the brain's walk target would otherwise override this walk
        mob.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        // The +0.5 aims at the block's centre, and an accuracy of GOAL_SLACK lets the walk finish
        // within one block of it.
        mob.navigation.moveTo(goal.x + 0.5, goal.y.toDouble(), goal.z + 0.5, GOAL_SLACK, SPEED)
    }

    /** The villager's tile. */
    private fun goalOf(villager: Villager): BlockPos = villager.blockPosition()

    private fun factsOf(
        villager: Villager,
        mob: PathfinderMob,
    ): MeetFacts =
        MeetFacts(
            named = mob.hasCustomName(),
            tamed = (mob as? TamableAnimal)?.isTame == true,
            leashed = (mob as? Leashable)?.isLeashed == true,
            riding = mob.isPassenger || mob.isVehicle,
            held = Transport.holds(mob),
            metByAnother = byAnimal[mob.uuid]?.let { mine -> mine != villager.uuid } == true && steered(mob),
        )

    /** Ends the villager's meeting and stops the animal still heading for it. Idempotent; silent. */
    fun end(villager: Villager) {
        // Fast path when no meeting exists at all.
        if (byVillager.isEmpty()) return
        val meet = byVillager.remove(villager.uuid) ?: return
        // The reverse entry is removed only if it still names this villager; another villager may
        // have taken the animal since.
        if (byAnimal[meet.animal] == villager.uuid) byAnimal.remove(meet.animal)
        // The bookkeeping is already gone, so an unloaded animal or a non-PathfinderMob just
        // returns.
        val mob = (villager.level() as? ServerLevel)?.getEntity(meet.animal) as? PathfinderMob ?: return
        // stop only if the current walk is still for this meeting; an animal already given another
        // order keeps its walk
        if (meet.goal != null && mob.navigation.targetPos == meet.goal) mob.navigation.stop()
    }

    /** Forgets the villager's meeting without touching the animal. */
    fun forget(villager: UUID) {
        // Only the UUID is needed here, so this works when the villager entity is no longer at
        // hand.
        val meet = byVillager.remove(villager) ?: return
        if (byAnimal[meet.animal] == villager) byAnimal.remove(meet.animal)
    }

    /** Drops every meeting. */
    fun clear() {
        byVillager.clear()
        byAnimal.clear()
    }
}
