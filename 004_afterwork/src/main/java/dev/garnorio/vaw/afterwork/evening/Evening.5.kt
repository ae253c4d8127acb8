package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.world.Seats
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sqrt

object Evening {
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

}
