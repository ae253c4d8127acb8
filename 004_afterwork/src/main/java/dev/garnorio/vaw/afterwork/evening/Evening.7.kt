package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.Breeding
import java.util.HashMap
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import kotlin.math.sqrt

/**
 * Plans what villagers do in the evening, keeping one plan per villager at a time.
 */
object Evening {
    /**
     * Keyed by villager UUID, so each villager has at most one state and one plan.
     */
    private val states = HashMap<UUID, State>()

    /**
     * Food lying on the ground for this villager to pick up: leftovers at the campfires first, then the nearest thrown item.
     */
    private fun leftover(
        villager: Villager,
        level: ServerLevel,
        state: State,
        campfires: List<BlockPos>,
        hungry: Boolean,
        thrownAround: BlockPos,
        thrownReach: Int,
    ): Plan.Collect? {
        val now = level.gameTime
        /**
         * Whether this villager should bend down for one listed item.
         */
        fun takes(item: ItemEntity, after: Int, fromFire: Boolean): Boolean =
            Foods.eats(villager, item.item)
                    && !state.skippedItem(item.uuid, now)
                    && item.age >= after
                    && item.age >= after + turnFor(villager, level, item, fromFire)
        // Campfires are tried in list order and the first one with takeable food wins, even if
        // another is nearer.
        for (campfire in campfires) {
            val food = FoodOnTheGround.at(level, campfire).firstOrNull { takes(it, if (hungry) 0 else 200, true) }
                ?: continue
            return Plan.Collect(food.uuid, campfire)
        }
        return FoodOnTheGround.thrown(level, thrownAround, thrownReach)
            .filter { takes(it, if (hungry) 100 else 200, false) }
            .minByOrNull { it.distanceToSqr(villager) }
            ?.let { Plan.Collect(it.uuid, it.blockPosition()) }
    }

    /**
     * Extra ticks this villager waits for an item: 200 for each nearby villager ahead of it in line.
     */
    private fun turnFor(villager: Villager, level: ServerLevel, item: ItemEntity, fromFire: Boolean): Int {
        // Distance is counted in 4-block bands, so 3 blocks away is band 0 and 7 blocks is band 1.
        // Villagers in the same band are ordered by UUID, so two of them never both count the
        // other as ahead.
        val mine = band(villager, item)
        val aabb: AABB = item.boundingBox.inflate(range().toDouble())
        val ahead = level.getEntitiesOfClass(Villager::class.java, aabb) { other ->
            other != villager
                    && other.isAlive
                    && !other.isBaby
                    && !other.isSleeping
                    && Foods.eats(other, item.item)
                    && item.age >= waitFor(other, fromFire)
                    && band(other, item).let { it < mine || (it == mine && other.uuid < villager.uuid) }
        }
        // Each villager ahead adds 200 ticks.
        return 200 * ahead.size
    }

    private fun band(villager: Villager, item: ItemEntity): Int = (sqrt(villager.distanceToSqr(item)) / 4.0).toInt()

    /**
     * Not hungry waits 200 ticks; hungry waits 0 at a campfire and 100 elsewhere, matching the
     * ages passed to takes in leftover.
     */
    private fun waitFor(villager: Villager, fromFire: Boolean): Int = when {
        !Breeding.hungry(Foods.foodLevel(villager)) -> 200
        fromFire -> 0
        else -> 100
    }

    private fun collect(villager: Villager, level: ServerLevel, state: State, plan: Plan.Collect) {
        val now = level.gameTime
        val item = level.getEntity(plan.item) as? ItemEntity
        if (item == null || !item.isAlive || item.item.isEmpty) return leave(villager, state, now)
        // An item that cannot be reached is skipped for 2400 ticks.
        val stuck: () -> Unit = { state.skipItemUntil[item.uuid] = now + 2400L; leave(villager, state, now) }
        if (!walk(villager, level, state, item.blockPosition(), plan.near, 2.5, true, stuck)) return
        // The one-item copy is taken before FoodOnTheGround.take, so the item to look for stays
        // known.
        val food = item.item.copyWithCount(1)
        FoodOnTheGround.take(villager, item, 1)
        leave(villager, state, now)
        // If no matching stack ends up in the inventory, the villager simply does not eat.
        val slot = (0..<villager.inventory.containerSize).firstOrNull { ItemStack.isSameItemSameComponents(villager.inventory.getItem(it), food) } ?: return
        val stack = villager.inventory.removeItem(slot, 1)
        state.eatingUntil = Eating.start(villager, level, stack)
        state.arrived = true
        keepPlace(villager, level, state)
    }

    private fun light(villager: Villager, level: ServerLevel, state: State, plan: Plan.Light) {
        val now = level.gameTime
        if (!Campfires.isDinnerCampfire(level, plan.campfire) || Campfires.isLit(level, plan.campfire) || !mayLight(level)) return leave(villager, state, now)
        if (!toFire(villager, level, state, plan.campfire)) return
        if (!Campfires.light(level, plan.campfire, villager)) return
        leave(villager, state, now)
    }

    private fun lightUp(villager: Villager, level: ServerLevel, state: State, plan: Plan.LightUp) {
        val now = level.gameTime
        if (!mayLight(level) || EveningLights.isLit(level, plan.light) || !EveningLights.isLight(level.getBlockState(plan.light)))
            return leave(villager, state, now)
        if (!toLight(villager, level, state, plan.light)) return
        EveningLights.light(level, plan.light, villager)
        leave(villager, state, now)
    }

    private fun putOut(villager: Villager, level: ServerLevel, state: State, plan: Plan.PutOut) {
        val now = level.gameTime
        if (!EveningLights.isLit(level, plan.light) || stillUpAbout(villager, level, plan.light)) return leave(villager, state, now)
        if (!toLight(villager, level, state, plan.light)) return
        EveningLights.putOut(level, plan.light, villager)
        leave(villager, state, now)
    }

    /**
     * Walks to a spot from which the light can be reached; true once the villager is within reach of it.
     */
    private fun toLight(villager: Villager, level: ServerLevel, state: State, light: BlockPos): Boolean {
        val now = level.gameTime
        if (EveningLights.withinReach(villager, light)) {
            villager.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
            return true
        }
        // A light that cannot be reached is skipped for 100 ticks.
        val stuck: () -> Unit = { state.skipUntil[light] = now + 100L; leave(villager, state, now) }
        val spot = EveningLights.standingSpot(level, light, villager)
        // With no standing spot, the light counts as unreachable straight away.
        if (spot == null) {
            stuck()
            return false
        }
        if (!walk(villager, level, state, spot, light, 0.8, false, stuck, spot)) return false
        val withinReach = EveningLights.withinReach(villager, light)
        if (!withinReach) stuck()
        return withinReach
    }

    /**
     * Whether the plan keeps the villager at a seat or resting place.
     */
    private fun seats(plan: Plan): Boolean = plan is Plan.Rest || plan is Plan.Dine || plan is Plan.Table

    private fun putRecordBack(level: ServerLevel, state: State) {
        val away = state.plan as? Plan.PutAway ?: return
        val record = away.record ?: return
        Jukeboxes.putAway(level, away.jukebox, record)
    }

    /**
     * Where a villager with a resting plan is to rest, if it has one.
     */
    fun restingAt(villager: Villager): BlockPos? = (states[villager.uuid]?.plan as? Plan.Rest)?.place?.spot

    /**
     * What a resting villager is at this moment, set only once the place is reached.
     */
    fun restingAs(villager: Villager): Resting.Kind? =
        states[villager.uuid]?.takeIf { it.arrived }?.let { (it.plan as? Plan.Rest)?.place?.kind }
}
