package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.afterwork.logic.EveningHours
import dev.garnorio.vaw.brain.Drivers
import dev.garnorio.vaw.world.BlockSeats
import java.util.HashMap
import java.util.UUID
import kotlin.Pair
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB

object Evening {

    private val states = HashMap<UUID, State>()

    /** Lets every idle check start a break instead of only half of them. */
    @Volatile
    var breakForTesting = false

    private fun putAway(villager: Villager, level: ServerLevel, state: State, plan: Plan.PutAway) {
        val now = level.gameTime
        if (!Jukeboxes.holdsRecord(level, plan.jukebox)) {
            leave(villager, state, now)
            return
        }
        if (!walk(villager, level, state, plan.jukebox, plan.jukebox, 2.0, true)) {
            return
        }
        Jukeboxes.putAway(level, plan.jukebox, plan.record)
        leave(villager, state, now)
    }

    private fun douse(villager: Villager, level: ServerLevel, state: State, plan: Plan.Douse) {
        val now = level.gameTime
        if (!Campfires.isLit(level, plan.campfire)) {
            leave(villager, state, now)
            return
        }
        // Someone else is still up near the fire; leave it burning for them.
        if (stillUpAbout(villager, level, plan.campfire)) {
            leave(villager, state, now)
            return
        }
        // A villager who cannot reach the fire skips it for 100 ticks before it can be chosen
        // again.
        val stuck = {
            state.skipUntil[plan.campfire] = now + 100L
            leave(villager, state, now)
        }
        if (!toFire(villager, level, state, plan.campfire, stuck)) {
            return
        }
        // Finished food on the fire is either kept to eat or pocketed.
        for (slot in Campfires.filledSlots(level, plan.campfire)) {
            val piece = Campfires.takeIfDone(level, plan.campfire, slot, villager) ?: continue
            if (Foods.eats(villager, piece)) {
                state.leftovers.addLast(piece)
                continue
            }
            pocket(villager, level, piece)
        }
        FoodOnTheGround.at(level, plan.campfire)
            .filter { Foods.eats(villager, it.item) }
            .forEach { item ->
                state.leftovers.addLast(item.item.copy())
                villager.take(item, item.item.count)
                item.discard()
            }
        // Eat the leftovers one piece at a time before putting the fire out.
        state.leftovers.removeFirstOrNull()?.let { piece ->
            if (piece.count > 1) {
                // One piece is eaten and the rest goes back to the front. A stack of 3 leaves 2
                // queued first, keeping the leftovers in order.
                state.leftovers.addFirst(piece.copyWithCount(piece.count - 1))
            }
            state.eatingUntil = Eating.start(villager, level, piece.copyWithCount(1))
            state.arrived = true
            keepPlace(villager, level, state)
            return
        }
        if (state.foodDue < 0L) {
            // A negative foodDue means unset. It is fixed once to the remaining cooking time plus
            // 100 ticks of grace, so later ticks do not push it further out.
            state.foodDue = now + Campfires.timeLeft(level, plan.campfire) + 100
        }
        // Waited past the cooking time: take whatever is still on the fire.
        if (now > state.foodDue) {
            Campfires.takeAll(level, plan.campfire, villager).forEach { pocket(villager, level, it) }
        }
        // Nothing is doused while food is still cooking; the villager stands still and faces the
        // fire instead.
        if (Campfires.cooking(level, plan.campfire)) {
            // Extends roundUntil 40 ticks past now on every cooking tick, so staysUp keeps
            // counting this villager as up while it tends the fire.
            state.roundUntil = Math.max(state.roundUntil, now + 40L)
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(villager.blockPosition(), 0.5f, 0))
            villager.navigation.stop()
            villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(plan.campfire))
            return
        }
        // The plan ends only when the douse succeeds; a failed douse keeps the plan.
        if (Campfires.douse(level, plan.campfire, villager)) {
            leave(villager, state, now)
        }
    }

    /** Puts the stack into the villager's inventory, dropping what does not fit. */
    private fun pocket(villager: Villager, level: ServerLevel, stack: ItemStack) {
        val rest = villager.inventory.addItem(stack)
        // Whatever does not fit into the inventory is dropped at the villager.
        if (!rest.isEmpty) {
            villager.spawnAtLocation(level, rest)
        }
    }

    private fun stillUpAbout(self: Villager, level: ServerLevel, pos: BlockPos): Boolean {
        // Looks 8 blocks out sideways and 3 up or down from the fire block.
        return level.getEntitiesOfClass(Villager::class.java, AABB(pos).inflate(8.0, 3.0, 8.0)) {
            it !== self && !it.isSleeping && staysUp(it, level)
        }.isNotEmpty()
    }

    fun staysUp(villager: Villager, level: ServerLevel): Boolean {
        if (upLate(villager, level)) {
            return true
        }
        val clock = level.overworldClockTime
        if (!villager.isBaby && EveningHours.night(clock) && !Drivers.hasVillager(villager, level)) {
            // Past tick 14400 of the day only upLate can keep a villager up. floorMod and floorDiv
            // keep the time of day and the day number in range even for a negative clock.
            if (Math.floorMod(clock, 24000L) >= 14400L) {
                return false
            }
            val state = states[villager.uuid] ?: return false
            // Stays up while the night differs from the one in roundNight, or until roundUntil.
            // For example, clock 38000 is day 1 at tick 14000, so a round recorded for day 1 holds
            // only until roundUntil.
            return state.roundNight != Math.floorDiv(clock, 24000L) || level.gameTime < state.roundUntil
        }
        return false
    }

    private fun takeABreak(villager: Villager, level: ServerLevel, state: State): Boolean {
        val now = level.gameTime
        // An ongoing break only continues a Rest or Gather plan; any other plan ends it.
        if (state.onBreak && state.plan != null) {
            when (val plan = state.plan) {
                is Plan.Rest -> rest(villager, level, state, plan)
                is Plan.Gather -> gather(villager, level, state, plan)
                else -> leave(villager, state, now)
            }
            return true
        }
        state.onBreak = false
        if (unemployed(villager) && villager.brain.isActive(Activity.IDLE)) {
            // A negative nextBreak means unset. The first check falls 0 to 2399 ticks away, so
            // villagers that start together do not all check at once.
            if (state.nextBreak < 0L) {
                state.nextBreak = now + villager.random.nextInt(2400)
            }
            if (now < state.nextBreak) {
                return false
            }
            // The next check is 2400 to 4799 ticks away, even when the roll below fails.
            state.nextBreak = now + 2400L + villager.random.nextInt(2400)
            // Only every other chance turns into a break.
            if (!breakForTesting && villager.random.nextFloat() >= 0.5f) {
                return false
            }
            // A break lasts 600 to 1199 ticks, and the check after it comes 2400 to 4799 ticks
            // after it ends.
            val until = now + 600L + villager.random.nextInt(600)
            state.nextBreak = until + 2400L + villager.random.nextInt(2400)
            // Resting is tried first. Gathering picks a random point not being skipped, and with
            // no such point there is no break.
            if (!restAWhile(villager, level, state, until, onBreak = true)) {
                val point = Gathering.points(level, villager.blockPosition(), range())
                    .filterNot { state.skipped(it, now) }
                    .let { if (it.isEmpty()) null else it[villager.random.nextInt(it.size)] }
                    ?: return false
                state.standAt = null
                start(villager, level, state, Plan.Gather(point, until))
            }
            state.onBreak = true
            return true
        }
        return false
    }

    fun onBreak(villager: Villager): Boolean =
        states[villager.uuid]?.let { it.onBreak && it.plan != null } ?: false

    /** Heals one point every ten ticks while healing is owed and health is not full. */
    private fun heal(villager: Villager, now: Long, state: State) {
        // When health is already full, the rest of the owed healing is dropped rather than kept
        // for later.
        if (state.healing > 0 && now % 10L == 0L) {
            if (villager.health >= villager.maxHealth) {
                state.healing = 0
                return
            }
            villager.heal(1.0f)
            state.healing--
        }
    }

    private fun fireToFill(villager: Villager, level: ServerLevel, campfires: List<BlockPos>): BlockPos? =
        bestFire(villager, level, campfires)?.first

    /** The campfire with the lowest fill rank, for a cook who has food to share. */
    private fun bestFire(villager: Villager, level: ServerLevel, campfires: List<BlockPos>): Pair<BlockPos, Int>? {
        if (Cooks.isCook(villager) && Cooks.share(villager, level).isNotEmpty()) {
            return campfires
                .mapNotNull { campfire -> fillRank(villager, level, campfire)?.let { campfire to it } }
                .minByOrNull { it.second }
        }
        return null
    }

    /** 0 when a diner beside the fire can be served; else 1 plus the pieces on the fire when a side is free. */
    private fun fillRank(cook: Villager, level: ServerLevel, campfire: BlockPos): Int? {
        // An unlit fire counts only when lighting is allowed.
        if (!Campfires.isLit(level, campfire) && !mayLight(level)) {
            return null
        }
        val sides = emptySides(cook, level, campfire)
        // Rank 0 always beats a free-side rank, which is at least 1. A fire holding 2 pieces ranks
        // 3.
        if (sides.any { (_, diner) ->
                diner != null && (Cooks.cookableFor(cook, level, diner) != null || Cooks.throwable(cook, level, diner) != null)
            }) {
            return 0
        }
        if (mayLight(level)) {
            if (sides.any { (_, diner) -> diner == null } && Cooks.cookable(cook, level) != null) {
                return 1 + Campfires.pieces(level, campfire)
            }
        }
        return null
    }

    private fun hungryToFeed(farmer: Villager, level: ServerLevel): Villager? {
        if (Cooks.isFarmer(farmer) && Cooks.share(farmer, level).isNotEmpty()) {
            val hungry = level.getEntitiesOfClass(
                Villager::class.java,
                AABB(farmer.blockPosition()).inflate(range().toDouble(), 8.0, range().toDouble())
            ) { other -> other !== farmer && wantsFood(other, level) && Cooks.shareable(farmer, level, other) != null }
            // When several villagers are hungry, one is picked at random.
            return if (hungry.isEmpty()) null else hungry[farmer.random.nextInt(hungry.size)]
        }
        return null
    }

    /** Hungry, carrying nothing to eat, and no edible food lying close or dropped by a villager nearby. */
    private fun wantsFood(villager: Villager, level: ServerLevel): Boolean {
        if (Breeding.hungry(Foods.foodLevel(villager)) && !carriesFood(villager, level)) {
            if (FoodOnTheGround.near(level, villager.position(), 1.5).none { Foods.eats(villager, it.item) }) {
                if (FoodOnTheGround.near(level, villager.position(), 4.0)
                        .none { it.owner is Villager && Foods.eats(villager, it.item) }) {
                    return true
                }
            }
        }
        return false
    }

    fun carriesFood(villager: Villager, level: ServerLevel): Boolean = pocketFood(villager, level) != null

    private fun share(villager: Villager, level: ServerLevel, state: State, plan: Plan.Share) {
        val now = level.gameTime
        // A target that is missing or not a villager ends the plan like any other failed check.
        val target = level.getEntity(plan.to) as? Villager
        if (target != null && target.isAlive && !target.isSleeping && wantsFood(target, level)
            && Cooks.shareable(villager, level, target) != null) {
            val throwIt = {
                Cooks.shareWith(villager, level, target)
                leave(villager, state, now)
            }
            if (!walk(villager, level, state, target.blockPosition(), target.blockPosition(), 3.0, true, throwIt)) {
                return
            }
            throwIt()
            return
        }
        leave(villager, state, now)
    }

    private fun settled(state: State): Boolean =
        state.arrived && (state.plan is Plan.Dine || state.plan is Plan.Rest || state.plan is Plan.Table)

    /** Holds an arrived villager who is not seated in place, facing the fire when dining. */
    private fun keepPlace(villager: Villager, level: ServerLevel, state: State) {
        // A villager riding a seat is left alone; only standing villagers are held in place.
        if (!Resting.isSeat(villager.vehicle) && !BlockSeats.isOurs(villager.vehicle) && state.arrived) {
            villager.brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(villager.blockPosition(), 0.5f, 0))
            villager.navigation.stop()
            (state.plan as? Plan.Dine)?.let {
                villager.brain.setMemory(MemoryModuleType.LOOK_TARGET, BlockPosTracker(it.campfire))
            }
        }
    }
}
