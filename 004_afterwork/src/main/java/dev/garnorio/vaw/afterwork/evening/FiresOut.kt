package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.EveningHours
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.Level
import net.minecraft.world.level.entity.EntityTypeTest
import net.minecraft.world.phys.AABB

/**
 * Puts out campfires once every villager near them has gone to bed, and keeps the food that
 * was on them from despawning.
 */
object FiresOut {

    private data class Fire(val dimension: ResourceKey<Level>, val pos: BlockPos)

    /**
     * @param foodWaited Whether the fire has already been left burning once so its food
     * could finish.
     */
    private data class Due(val at: Long, val foodWaited: Boolean = false)

    private val due = HashMap<Fire, Due>()

    /**
     * Each villager looks once a second, on a tick picked from its UUID, so a village does
     * not all look on the same tick.
     */
    private const val LOOK_TICKS = 20L

    /** Upper bound on the random delay before a marked campfire goes out, in ticks. */
    const val MAX_DELAY = 60

    private val clocks = HashMap<ResourceKey<Level>, Long>()

    fun clear() {
        due.clear()
        clocks.clear()
    }

    /** Marks lit campfires near a villager that has gone to bed to go out shortly, if nobody near them is still up. */
    fun look(villager: Villager, level: ServerLevel) {
        val now = level.gameTime
        // floorMod keeps the phase in 0..19 even when the UUID hash is negative; a hash of -7
        // gives phase 13, so this villager looks when gameTime % 20 == 13.
        if (now % LOOK_TICKS != Math.floorMod(villager.uuid.hashCode(), LOOK_TICKS.toInt()).toLong()) return

        // only at night, and only once this villager has gone to bed.
        if (!EveningHours.night(level.overworldClockTime)) return
        if (!villager.isSleeping && Evening.staysUp(villager, level)) return

        for (pos in Campfires.near(level, villager.blockPosition(), range())) {
            val fire = Fire(level.dimension(), pos)
            if (fire in due) continue
            if (!Campfires.isLit(level, pos)) continue
            if (anyoneUp(level, pos)) continue

            // nextInt(MAX_DELAY) gives 0..59, so a fire goes out 1 to 60 ticks later and never on
            // the tick it was marked.
            due[fire] = Due(now + 1 + villager.random.nextInt(MAX_DELAY))
        }
    }

    fun tick(level: ServerLevel) {
        val clock = level.overworldClockTime
        // put returns the clock seen last tick, which is null the first time a dimension ticks, so
        // no wake-up runs without an earlier reading.
        if (clocks.put(level.dimension(), clock)?.let { EveningHours.sleptThrough(it, clock) } == true) {
            wakeUp(level)
        }

        if (due.isEmpty()) return
        val now = level.gameTime

        val waiting = due.iterator()
        // Re-queued fires are gathered here and added after the loop, because adding to due while
        // iterating it would break the iterator.
        val restart = HashMap<Fire, Due>()
        while (waiting.hasNext()) {
            val (fire, entry) = waiting.next()
            // Entries of other dimensions stay untouched for their own level's tick.
            if (fire.dimension != level.dimension() || now < entry.at) {
                continue
            }
            // The entry is dropped before the checks below, so a fire that stays lit here is only
            // queued again by a later look.
            waiting.remove()
            if (!EveningHours.night(level.overworldClockTime)) continue
            // someone nearby is still up.
            if (anyoneUp(level, fire.pos)) continue

            // food still cooking gets one wait for it to finish.
            if (!entry.foodWaited && Campfires.cooking(level, fire.pos)) {
                // The fire gets the food's remaining time plus 100 ticks; with foodWaited set, the
                // next pass puts it out even if something is still cooking.
                restart[fire] = Due(
                    at = now + Campfires.timeLeft(level, fire.pos) + 100,
                    foodWaited = true,
                )
                continue
            }

            Campfires.goOut(level, fire.pos)
            // whatever was on it lands where it stood, and stays there.
            FoodOnTheGround.at(level, fire.pos).forEach { it.setUnlimitedLifetime() }
        }
        due.putAll(restart)
    }

    /**
     * After the night was slept through, drops what was pending in this dimension and puts
     * out every lit campfire near an adult villager.
     */
    private fun wakeUp(level: ServerLevel) {
        // Removing through the key view removes the entries from due itself.
        due.keys.removeIf { it.dimension == level.dimension() }

        // A set, so a fire near several villagers is put out once.
        val fires = HashSet<BlockPos>()
        for (villager in level.getEntities(EntityTypeTest.forClass(Villager::class.java)) { it.isAlive && !it.isBaby }) {
            fires += Campfires.near(level, villager.blockPosition(), range())
                .filter { Campfires.isLit(level, it) }
        }
        for (pos in fires) {
            Campfires.goOut(level, pos)
            FoodOnTheGround.at(level, pos).forEach { it.setUnlimitedLifetime() }
        }
    }

    private fun anyoneUp(level: ServerLevel, pos: BlockPos): Boolean {
        val range = range().toDouble()
        // A one-block box grown by range sideways and 8 up and down; range 16 covers 33 x 17 x 33
        // blocks.
        val area = AABB(pos).inflate(range, 8.0, range)
        return level.getEntitiesOfClass(Villager::class.java, area) {
            it.isAlive && !it.isBaby && !it.isSleeping && Evening.staysUp(it, level)
        }.isNotEmpty()
    }

    private fun range(): Int = AfterWorkConfig.get(AfterWorkConfig.AFTER_WORK_RANGE).toInt()
}
