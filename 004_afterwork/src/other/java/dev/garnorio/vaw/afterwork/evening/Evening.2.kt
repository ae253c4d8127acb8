package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.afterwork.logic.Breeding
import dev.garnorio.vaw.api.VawApi
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Evening decides, in a fixed order, what a villager does while on their evening leisure break.
 */
object Evening {

    /** When set, leisure never looks for a place to rest, so villagers gather instead; for tests. */
    @Volatile
    internal var gatherForTesting = false


    /** Cooldowns per plan kind, backed by the level's reservations. */
    private val ticker = Cooldowns<Plan.Kind?>(maxDay = null) {
        if (it != this || event.level !is ServerLevel) return@Cooldowns null
        VawWorldData.get(event.level as ServerLevel).reservations
    }

    /** Evening state, per villager. */
    private val states = EntityRegistry<State>()

    /** How far a villager looks for a fire, a bell, or music. */
    private fun range(): Int = AfterWorkConfig.get(AfterWorkConfig.RANGE).toInt()


    /**
     * Spots more than three blocks from any other villager, away from crowds, rooms and reserved places.
     */
    private fun wanderFromEveryone(level: ServerLevel, villager: Villager): List<BlockPos> {
        val like = villager.level().posToArea()
        val rooms = Resting.roomOf(villager)
        val others = level.getEntitiesOfClass(Villager::class.java, like) { it !== villager }
        val busy = level.vawRack().reservations.planUuids()
        // The search box is grown by the crowd radius, so standers just outside the area still
        // count.
        val crowd = Gathering.standers(level,
            like.inflate(Gathering.CROWD_RADIUS.toDouble()), villager)
        return BlockPos.betweenClosedStream(like).filter { floor ->
            val standing = floor.above()
            // The block above the floor must have no collision shape. Other villagers must be more
            // than 3 blocks away, since a squared distance over 9 is a distance over 3.
            level.getBlockState(standing).getCollisionShape(level, standing).isEmpty
                && others.all { it.blockPosition().distSqr(floor) > 9.0 }
                && crowd.none { it.distSqr(floor) <= (Gathering.CROWD_RADIUS * Gathering.CROWD_RADIUS).toDouble() }
                && Gathering.walkable(level, villager, floor)
                && rooms.none { it.contains(floor) }
                && !busy.any(Gathering.guarded(floor)::contains)
        }.toList()
    }

    private fun leisureRoll(villager: Villager, state: State, options: Int): Int {
        state.lastLeisureRoll = villager.random.nextInt(options)
        return state.lastLeisureRoll
    }

    /** What a villager remembers through its evening. */
    private class State {
        /** Breeding partners who have already said no. */
        private val refusedPartners = HashSet<UUID>()

        /** Places skipped until the given game time. */
        private val ignored = HashMap<BlockPos, Long>()

        /** The villager this one is being shy about standing near, until the game time given. */
        private var keepDistance: Pair<UUID, Long>? = null

        /** Where the villager is to stand, if anywhere. */
        var standAt: BlockPos? = null

        /** Where to aim, when that is not where the villager stands. */
        var aimAt: BlockPos? = null

        var flee: (() -> Unit)? = null

        var leftMid: Boolean? = null

        /** The last leisure roll the villager made. */
        var lastLeisureRoll: Int = -1

        /** The day the villager last considered setting the tables. */
        var tablesSetDay = -1L

        /** The day the villager last considered sharing with the chef. */
        var chefSharedDay = -1L

        /** The plan last put down, and the game time it was put down. */
        private var heldFor: Pair<Ticker.Held, Long>? = null

        fun stopSharingWith(villagers: Collection<UUID>, ticks: Int, gameTime: Long) {
            // One villager is picked at random, so the collection must not be empty; random()
            // throws on an empty one.
            keepDistance = villagers.random() to gameTime + ticks
        }

        fun shyOf(gameTime: Long): Collection<UUID> {
            val (villager, until) = keepDistance ?: return emptyList()
            // The end time is exclusive. Once it is reached, the memory is cleared.
            if (gameTime < until) return listOf(villager)
            keepDistance = null
            return emptyList()
        }

        fun refuse(partner: UUID) {
            refusedPartners.add(partner)
        }

        fun refused(partner: UUID): Boolean = partner in refusedPartners

        fun ignore(campfire: BlockPos, until: Long) {
            ignored[campfire] = until
        }

        /** Whether this place is off-limits, forgetting it once the ban has run out. */
        fun skipped(campfire: BlockPos, gameTime: Long): Boolean {
            val until = ignored[campfire] ?: return false
            // A place is off-limits until the given game time, which is itself free again; the
            // entry is removed then.
            if (gameTime < until) return true
            ignored.remove(campfire)
            return false
        }

        /** Whether this exact plan was put down recently enough to be left alone. */
        fun spacedOut(plan: Plan, gameTime: Long): Boolean {
            val (held, at) = heldFor ?: return false
            // Once more than SPACE_PATIENCE ticks have passed, the held plan is forgotten. Before
            // that, only an equal plan counts.
            if (gameTime - at > Gathering.SPACE_PATIENCE) { heldFor = null; return false }
            return held.plan == plan
        }

        /** Remember this plan was put down, and when. */
        fun putDown(plan: Plan, gameTime: Long) {
            // Only one plan is remembered, and this replaces any earlier one.
            heldFor = Ticker.Held(plan) to gameTime
        }
    }
}
