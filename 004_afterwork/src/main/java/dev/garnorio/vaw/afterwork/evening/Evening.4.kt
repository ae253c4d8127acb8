package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.SetPlaces
import dev.garnorio.vaw.afterwork.logic.TableFacing
import dev.garnorio.vaw.world.BlockSeats
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object Evening {
    private val states = HashMap<UUID, State>()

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
        val stuck = {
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
}
