package dev.garnorio.vaw.afterwork.evening

import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/**
 * Gathering points: places with an open invitation.
 */
object Gathering {
        private val bells = Scans { it.`is`(Blocks.BELL) }

        fun clear() {
            bells.clear()
        }

        /** Open-invitation points: bells, dinner campfires, playing jukeboxes. */
        fun points(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
            bells.near(level, around, range) +
                Campfires.near(level, around, range) +
                Jukeboxes.playing(level, around, range)

        fun bells(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
            bells.near(level, around, range)

        /** The spot of each free side of a campfire, in fixed side order. */
        fun freeSides(level: ServerLevel, campfire: BlockPos, self: Villager): List<BlockPos> =
            (0..3)
                .map { Campfires.sideSpot(campfire, it) }
                .filter { spot ->
                    Campfires.standable(level, spot) &&
                        !seatAt(level, spot) &&
                        level
                            .getEntitiesOfClass(Villager::class.java, AABB(spot)) {
                                // Only villagers with a lower UUID block a side, so when two
                                // villagers want the same side, the lower UUID keeps it and the
                                // higher one moves on, rather than both giving way.
                                it !== self && it.isAlive && !it.isBaby && it.getUUID() < self.getUUID()
                            }
                            .isEmpty()
                }

        /** Villagers already standing around a point. */
        fun about(level: ServerLevel, point: BlockPos, self: Villager): Int {
            // The box spans 7 by 3 by 7 blocks: REACH on each horizontal side, one block above and
            // below.
            val range = AABB(point).inflate(REACH.toDouble(), 1.0, REACH.toDouble())
            return level.getEntitiesOfClass(Villager::class.java, range) {
                it !== self && it.isAlive && !it.isBaby
            }.size
        }

        /** Am I the last one at this point (highest UUID standing)? */
        fun last(level: ServerLevel, point: BlockPos, self: Villager): Boolean {
            val range = AABB(point).inflate(REACH.toDouble(), 1.0, REACH.toDouble())
            return level.getEntitiesOfClass(Villager::class.java, range) {
                it !== self && it.isAlive && !it.isBaby && it.getUUID() > self.getUUID()
            }.isEmpty()
        }

        /**
         * How many standing villagers at this point are ahead of me (lower UUID).
         */
        fun ahead(level: ServerLevel, point: BlockPos, self: Villager): Int {
            val range = AABB(point).inflate(REACH.toDouble(), 1.0, REACH.toDouble())
            return level.getEntitiesOfClass(Villager::class.java, range) {
                        it !== self && it.isAlive && !it.isBaby && it.getUUID() < self.getUUID()
                    }
                    .size
        }

        /** Is there still something to gather around at this point? Bells always; campfires only at dinner time; jukeboxes only while a music disc spins (evening) or any disc plays (otherwise). */

        fun stillAPoint(level: ServerLevel, point: BlockPos, evening: Boolean): Boolean {
            val state = level.getBlockState(point)
            // Any block that is neither a bell nor a jukebox is judged as a campfire.
            return if (state.`is`(Blocks.BELL)) true else if (state.`is`(Blocks.JUKEBOX)) if (evening) Jukeboxes.isMusic(level, point) else Jukeboxes.isPlaying(level, point) else Campfires.isDinnerCampfire(level, point)
        }

        /** A free standing spot on the terrain ring around a point, or null if the area is blocked or on a seat. */

        fun spotAround(level: ServerLevel, point: BlockPos, random: RandomSource): BlockPos? {
            val campfire = level.getBlockState(point).`is`(BlockTags.CAMPFIRES)
            repeat(TRIES) {
                val dx = random.nextInt(7) - 3
                val dz = random.nextInt(7) - 3
                // Offsets run from -3 to 3 on each axis, so only the ring at distance 2 or 3 (the
                // larger of the two offsets) is kept.
                if (maxOf(abs(dx), abs(dz)) < NEAREST) return@repeat // keep clear of the point itself
                // For a campfire this skips (0, ±2) and (±2, 0), leaving those four spots free.
                if (campfire && minOf(abs(dx), abs(dz)) == 0 && maxOf(abs(dx), abs(dz)) == 2) {
                    return@repeat // the 4 straight sides are walk-up spots; diagonals stand around
                }
                // Tries one block down, level and one up, lowest first, so uneven ground still
                // yields a spot.
                for (dy in -1..1) {
                    val spot = point.offset(dx, dy, dz)
                    if (Campfires.standable(level, spot) && !seatAt(level, spot)) return spot
                }
            }
            // Sampling is random, so null after TRIES misses is possible even when a free spot
            // exists.
            return null
        }

        /**
         * A spot counts as a seat if it is a seat block, stands on one, or holds a seat entity.
         */
        private fun seatAt(level: ServerLevel, spot: BlockPos): Boolean =
            level.getBlockState(spot).`is`(Resting.SEAT_BLOCKS) ||
                level.getBlockState(spot.below()).`is`(Resting.SEAT_BLOCKS) ||
                level
                    .getEntitiesOfClass(Entity::class.java, AABB(spot)) { Resting.isSeat(it) }
                    .isNotEmpty()

        const val REACH = 3
        private const val NEAREST = 2

        private const val TRIES = 8
    }
