package dev.garnorio.vaw.brain

import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.tool.CarriedStack
import dev.garnorio.vaw.logic.tool.JoblessTools
import dev.garnorio.vaw.world.ContainerUse
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.Standing
import dev.garnorio.vaw.world.VawEntityTypes
import dev.garnorio.vaw.world.VillagerFood
import dev.garnorio.vaw.world.id
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import java.util.UUID
import kotlin.math.sqrt

/**
 * Sends villagers that [JoblessTools] considers jobless to a reachable storage container, where they
 * put away the tools in their hands ([Tools.held]) and the pocket items [JoblessTools.toStore] picks.
 */
object ToolsToStorage {

    /** Per-villager state while jobless and carrying a load. */
    private class Jobless(val since: Long) {
        /** The container being walked to; `null` while not walking. */
        var chest: BlockPos? = null

        /** Earliest tick for the next storage search. */
        var nextLook = 0L

        /** Closest distance to the current chest reached so far. */
        var walkClosest = Double.MAX_VALUE

        /** Tick at which the walk last made progress. */
        var walkProgressAt = 0L

        /** Containers skipped until the given tick. */
        val skipUntil = HashMap<BlockPos, Long>()

        /** Containers found unreachable. */
        val unreachable = Unreachable()

        /** Whether [pos] is still skipped or marked unreachable. */
        fun skipped(level: ServerLevel, pos: BlockPos, now: Long): Boolean =
            (skipUntil[pos] ?: Long.MIN_VALUE) > now ||
                unreachable.isOff(level, pos)
    }

    /** Villager UUID → state. Not saved. */
    private val jobless = HashMap<UUID, Jobless>()

    /** Activities during which a villager is not sent off to storage. */
    private val QUIET = listOf(
        Activity.REST,
        Activity.PANIC,
        Activity.HIDE,
        Activity.PRE_RAID,
        Activity.RAID,
    )

    /** Ticks between checks for villagers that aren't already walking to storage. */
    private const val CHECK_TICKS = 20L

    /** Wait before searching again after no container was found or the walk stalled. */
    private const val LOOK_AGAIN_TICKS = 1_200L

    /** How long a container is skipped after it couldn't be opened or didn't take the whole load. */
    private const val FULL_RETRY_TICKS = 200L

    /**
     * Speed modifier for the walk target.
     */
    private const val WALK_SPEED = 0.5f
    /**
     * Distance in blocks the villager must gain on its best so far to count as progress.
     */
    private const val WALK_PROGRESS = 1.0
    /**
     * Distance in blocks from the chest's center at which storing starts.
     */
    private const val REACH = 3.0

    /** Drops all state. */
    fun clear() = jobless.clear()

    /** Drops the state of [villager]. */
    fun forget(villager: Villager) {
        jobless.remove(villager.uuid)
    }

    /** The container [villager] is walking to, if any. */
    fun target(villager: Villager): BlockPos? = jobless[villager.uuid]?.chest

    /** Restarts the stall timer of [villager]'s walk. */
    fun yieldTo(villager: Villager, level: ServerLevel) {
        // A villager with no state has no timer to restart.
        val state = jobless[villager.uuid] ?: return
        state.walkClosest = Double.MAX_VALUE
        state.walkProgressAt = level.gameTime
    }

    /** Returns `true` while [villager] is walking to a storage container. */
    fun onServerAiStep(villager: Villager, level: ServerLevel): Boolean {
        val now = level.gameTime
        var state = jobless[villager.uuid]
        val chest = state?.chest
        if (state != null && chest != null) {
            // While walking, these checks run every tick, not only on the CHECK_TICKS schedule.
            if (!applies(villager, level) || jobInView(villager)) return drop(villager, state)
            // The state is kept so that since survives the interruption.
            if (!free(villager)) return stop(villager, state)
            walk(villager, level, state, chest, now)
            // walk may have cleared the chest on arrival or stall, which ends the walk.
            return state.chest != null
        }
        // Staggers the periodic check by entity id so villagers spread over the 20 ticks; id 7 is
        // checked on ticks 13, 33, 53 and so on.
        if ((now + villager.id) % CHECK_TICKS != 0L) return false
        if (!applies(villager, level) || !carriesLoad(villager)) {
            jobless.remove(villager.uuid)
            return false
        }
        // A villager with a potential job site in view is about to take a job.
        if (jobInView(villager)) {
            jobless.remove(villager.uuid)
            return false
        }
        // since is the first tick the villager was seen jobless with a load; setsOut measures from
        // it.
        if (state == null) {
            state = Jobless(now)
            jobless[villager.uuid] = state
        }
        if (now < state.nextLook || !free(villager)) return false
        val hours = Haulers.workingHours(level, villager.position())
        if (!JoblessTools.setsOut(false, hours, state.since, now)) return false
        // Hauling and child errands take precedence.
        if (Haulers.target(villager) != null || ChildErrands.target(villager) != null) return false
        // A walk starts only from the ground.
        if (!villager.onGround()) return false
        val sought = reachableStorage(villager, level, state, now)
        if (sought == null) {
            state.nextLook = now + LOOK_AGAIN_TICKS
            return false
        }
        state.chest = sought
        state.walkClosest = Double.MAX_VALUE
        state.walkProgressAt = now
        return true
    }

    // ── The eye ────────────────────────────────────────────────────────────────────────────

    /** Whether [JoblessTools] treats [villager] as jobless. */
    private fun applies(villager: Villager, level: ServerLevel): Boolean {
        val profession = villager.villagerData.profession()
        return JoblessTools.applies(
            !villager.isBaby,
            BindingService.jobSite(villager, level) != null,
            profession.`is`(VillagerProfession.NONE) ||
                profession.`is`(VillagerProfession.NITWIT),
            Jobs.of(BindingService.professionOf(villager)) != null,
        )
    }

    /** Whether the villager has a potential job site in memory. */
    private fun jobInView(villager: Villager): Boolean =
        villager.brain.hasMemoryValue(MemoryModuleType.POTENTIAL_JOB_SITE)

    /** Not sleeping and none of the [QUIET] activities active. */
    private fun free(villager: Villager): Boolean =
        !villager.isSleeping && QUIET.none { villager.brain.isActive(it) }

    /** Whether the villager holds tools or has pocket items to store. */
    private fun carriesLoad(villager: Villager): Boolean =
        Tools.held(villager).isNotEmpty() || pocketLoad(villager).isNotEmpty()

    /**
     * Inventory slot → count to store, as decided by [JoblessTools.toStore]. Empty for anything that
     * isn't a [VawEntityTypes.VILLAGER].
     */
    private fun pocketLoad(villager: Villager): Map<Int, Int> {
        // Only this entity type has its inventory considered; others store held tools only.
        if (villager.type != VawEntityTypes.VILLAGER) return emptyMap()
        val items = villager.inventory.items
        if (items.all { it.isEmpty }) return emptyMap()
        return JoblessTools.toStore(
            items.map { stack ->
                if (stack.isEmpty) {
                    null
                } else {
                    CarriedStack(stack.item.id, stack.count, VillagerFood.breedsWith(stack))
                }
            },
            Cargo.of(villager).map { (item, count) -> item.id to count }.toMap(),
        )
    }

    /** The held tools plus the pocket items to store, as stacks. */
    private fun going(villager: Villager): List<ItemStack> =
        Tools.held(villager) + pocketLoad(villager)
            .map { (slot, count) -> villager.inventory.getItem(slot).copyWithCount(count) }

    /**
     * A storage container for the load that passes the reach check, or `null`. A container found
     * unreachable is marked and another one is tried.
     */
    private fun reachableStorage(
        villager: Villager,
        level: ServerLevel,
        state: Jobless,
        now: Long,
    ): BlockPos? {
        // The load is computed once and used for both picks.
        val load = going(villager)
        // At most two picks.
        repeat(2) {
            val storage = Haulers.storageFor(
                level, villager.blockPosition(), load,
                { state.skipped(level, it, now) }, now,
            ) ?: return null
            // A false result marks the container and tries another; null ends this search without
            // marking anything.
            when (Reach.check(villager, storage)) {
                true -> return storage
                false -> state.unreachable.mark(level, storage)
                null -> return null
            }
        }
        return null
    }

    // ── The limbs ──────────────────────────────────────────────────────────────────────────

    private fun walk(
        villager: Villager,
        level: ServerLevel,
        state: Jobless,
        chest: BlockPos,
        now: Long,
    ) {
        val distance = sqrt(chest.distToCenterSqr(villager.position()))
        if (distance <= REACH) {
            // The chest is cleared before storing, so the next periodic check searches afresh
            // whether or not the load fit.
            stop(villager, state)
            store(villager, level, state, chest, now)
            return
        }
        // Only a gain of more than WALK_PROGRESS counts as progress, so jitter doesn't reset the
        // stall timer: with a closest distance of 10.0, reaching 9.5 doesn't count but 8.9 does.
        if (distance < state.walkClosest - WALK_PROGRESS) {
            state.walkClosest = distance
            state.walkProgressAt = now
        }
        // No progress for longer than the configured timeout marks the chest unreachable and
        // pauses searching for LOOK_AGAIN_TICKS.
        if (now - state.walkProgressAt > CoreConfig.get(CoreConfig.UNREACHABLE_TIMEOUT_TICKS).toInt()) {
            state.unreachable.mark(level, chest)
            state.nextLook = now + LOOK_AGAIN_TICKS
            stop(villager, state)
            return
        }
        val current = villager.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null)
        val fresh = Standing.walkTarget(level, chest, villager, WALK_SPEED)
        // Only replace the walk target when it changes, so the path isn't recomputed.
        if (current == null || current.target.currentBlockPosition() != fresh.target.currentBlockPosition()) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, fresh)
        }
    }

    private fun store(
        villager: Villager,
        level: ServerLevel,
        state: Jobless,
        chest: BlockPos,
        now: Long,
    ) {
        // A container that can't be opened is skipped for FULL_RETRY_TICKS; the next search picks
        // another one.
        val container = ContainerUse.opened(level, chest, villager) ?: run {
            state.skipUntil[chest] = now + FULL_RETRY_TICKS
            return
        }
        // The stack returned by the insert is the part that didn't fit, and it stays in the hand.
        Tools.setWorking(villager, Containers.insert(container, Tools.working(villager).copy()))
        Tools.setStowed(villager, Containers.insert(container, Tools.stowed(villager).copy()))
        val sack = villager.inventory
        for ((slotIndex, count) in pocketLoad(villager)) {
            val stack = sack.getItem(slotIndex)
            val moving = stack.copyWithCount(count)
            val remaining = Containers.insert(container, moving)
            // The slot keeps what wasn't selected plus what didn't fit: a stack of 16 with 10
            // selected and 3 left over becomes 16 - 10 + 3 = 9.
            sack.setItem(slotIndex, stack.copyWithCount(stack.count - count + remaining.count))
        }
        sack.setChanged()
        container.setChanged()
        // Whatever didn't fit is still carried; skip this container for a while.
        if (carriesLoad(villager)) {
            state.skipUntil[chest] = now + FULL_RETRY_TICKS
        }
    }

    /** Stops the walk and forgets the villager's state. */
    private fun drop(villager: Villager, state: Jobless): Boolean {
        stop(villager, state)
        jobless.remove(villager.uuid)
        return false
    }

    /** Stops the walk but keeps the state. */
    private fun stop(villager: Villager, state: Jobless): Boolean {
        // WALK_TARGET is erased only when this object set it, so a walk target set elsewhere is
        // left alone.
        if (state.chest != null) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            villager.brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
        state.chest = null
        return false
    }
}
