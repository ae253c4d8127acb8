package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.scan.ScanCache
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import kotlin.math.abs

/**
 * The tree bases a chopping block can reach, nearest first.
 */
class Grove(val trees: List<BlockPos>) {

    companion object {
        const val BLOCK_ID = "vaw_more:chopping_block"
        private const val DEFAULT_AREA = 8
        private const val HEIGHT = 4
        private const val MOST_LOGS = 256
        /**
         * A group of touching logs may hold several trees, so the flood may run to 256 * 16 = 4096
         * logs before each tree is held to MOST_LOGS.
         */
        private const val MOST_IN_GROUP = MOST_LOGS * 16

        /** How far a tree's logs may reach sideways from its base. */
        private const val SPREAD = 8
        private const val LEAF_REACH = 6
        private const val TTL_TICKS = 40L

        /** Scan radius around the station, taken from the config. */
        fun area(): Int = CoreConfig.get(CoreConfig.SERVICE_AREAS)[BLOCK_ID] as Int? ?: DEFAULT_AREA

        /**
         * Keys must be immutable: a mutable position used as a key could change after insertion.
         * Results are reused for TTL_TICKS unless changed drops them first.
         */
        fun of(level: ServerLevel, station: BlockPos, now: Long): Grove =
            cache.get(station.immutable(), now) { scan(level, station) }

        fun changed(station: BlockPos) {
            cache.invalidate(station.immutable())
        }

        private val cache = ScanCache<BlockPos, Grove>(TTL_TICKS)

        private fun scan(level: ServerLevel, station: BlockPos): Grove {
            val area = area()
            val bases = mutableListOf<BlockPos>()
            var claimed = HashSet<BlockPos>()

            // With the default area of 8 this visits 17 * 17 * 9 = 2601 positions. The cursor is
            // reused between steps, so it is copied before being kept.
            for (pos in BlockPos.betweenClosed(
                station.offset(-area, -HEIGHT, -area),
                station.offset(area, HEIGHT, area),
            )) {
                // Logs already counted as part of a tree are not bases of another.
                if (!level.isLoaded(pos) || pos in claimed || !isBase(level, pos)) continue
                val tree = logs(level, pos) ?: continue
                claimed += tree
                bases += pos.immutable()
            }

            // Squared distance orders the same as true distance and needs no square root.
            bases.sortBy { it.distSqr(station) }
            return Grove(bases)
        }

        fun isLog(state: BlockState): Boolean = state.`is`(BlockTags.LOGS)

        /** The bottom of a trunk: a log standing on a block that is neither log, leaves nor air. */
        fun isBase(level: ServerLevel, pos: BlockPos): Boolean {
            if (!isLog(level.getBlockState(pos))) return false
            val below = level.getBlockState(pos.below())
            return !isLog(below) && !below.`is`(BlockTags.LEAVES) && !below.isAir
        }

        /** Leaves that are not persistent, so not placed by a player. */
        fun natural(state: BlockState): Boolean =
            state.`is`(BlockTags.LEAVES) && state.hasProperty(BlockStateProperties.PERSISTENT) &&
                !state.getValue(BlockStateProperties.PERSISTENT)

        /**
         * The logs of the tree standing on [base], or null when [base] is no log, no natural leaves
         * touch the logs, or the tree has more than [MOST_LOGS] logs.
         */
        fun logs(level: ServerLevel, base: BlockPos): Set<BlockPos>? {
            if (!isLog(level.getBlockState(base))) return null
            val floodLimit = MOST_IN_GROUP

            // Flood through touching logs, never below the base and at most SPREAD blocks sideways from it.
            val found = LinkedHashSet<BlockPos>().apply { add(base.immutable()) }
            val queue = ArrayDeque<BlockPos>().apply { add(base.immutable()) }
            var canopied = false

            while (queue.isNotEmpty()) {
                val pos = queue.removeFirst()
                // Only the six faces count as touching leaves, and once leaves are found no
                // further lookups are made.
                if (!canopied) canopied = Direction.entries.any { natural(level.getBlockState(pos.relative(it))) }
                // Logs join through all 26 neighbours, diagonals included.
                for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                    val next = pos.offset(dx, dy, dz)
                    if (next.y < base.y || abs(next.x - base.x) > SPREAD || abs(next.z - base.z) > SPREAD) continue
                    if (next in found || !level.isLoaded(next)) continue
                    if (!isLog(level.getBlockState(next))) continue
                    found += next
                    // An oversized group rejects the whole tree rather than returning a partial
                    // one.
                    if (found.size > floodLimit) return null
                    queue += next
                }
            }
            // Logs with no natural leaves beside them are not a tree.
            if (!canopied) return null

            val mine = share(level, base, found)
            // The size limit applies to this tree's share, not to the whole group.
            return mine.takeIf { it.size <= MOST_LOGS }
        }

        /**
         * When several trunks stand in one group of logs, keeps the logs that are no closer
         * (sideways) to another trunk than to the trunk of [base].
         */
        private fun share(level: ServerLevel, base: BlockPos, tree: Set<BlockPos>): Set<BlockPos> {
            // Squared sideways distance to the nearest base of a trunk, ignoring height: a log at
            // (3, 4) from a base at (0, 0) gives 25.
            fun across(log: BlockPos, trunk: List<BlockPos>): Int =
                trunk.minOf { (it.x - log.x) * (it.x - log.x) + (it.z - log.z) * (it.z - log.z) }

            val trunks = trunks(tree.filter { isBase(level, it) })
            // If [base] is not itself a base, it stands alone as our trunk.
            val ours = trunks.firstOrNull { base in it } ?: listOf(base)
            val theirs = trunks.filterNot { base in it }
            if (theirs.isEmpty()) return tree

            // The comparison is strict, so a log equally close to both trunks stays in this tree.
            return tree.filterNotTo(LinkedHashSet()) { log ->
                theirs.any { other -> across(log, other) < across(log, ours) }
            }
        }

        /** Groups bases that touch, diagonals included, into trunks. */
        private fun trunks(bases: List<BlockPos>): List<List<BlockPos>> {
            val groups = mutableListOf<MutableList<BlockPos>>()
            for (base in bases) {
                val hit = groups.filter { group ->
                    group.any {
                        abs(it.x - base.x) <= 1 && abs(it.z - base.z) <= 1 && abs(it.y - base.y) <= 1
                    }
                }
                // A base touching several groups joins them into the first one.
                val group = hit.firstOrNull() ?: mutableListOf<BlockPos>().also { groups += it }
                group += base
                for (other in hit.drop(1)) {
                    group += other
                    groups -= other
                }
            }
            return groups
        }

        /**
         * Natural leaves within [LEAF_REACH] of these logs, minus those within reach of a log
         * outside this set.
         */
        fun leaves(level: ServerLevel, logs: Set<BlockPos>): Set<BlockPos> {
            // Leaves are reached only through other natural leaves along faces, counting 1 for a
            // leaf beside a log.
            val fromLogs = HashMap<BlockPos, Int>()
            val queue = ArrayDeque<BlockPos>()
            for (log in logs) for (side in Direction.entries) {
                val pos = log.relative(side)
                if (pos in fromLogs || !natural(level.getBlockState(pos))) continue
                fromLogs[pos] = 1
                queue += pos
            }
            while (queue.isNotEmpty()) {
                val pos = queue.removeFirst()
                val dist = fromLogs.getValue(pos)
                // Leaves at LEAF_REACH are kept but not spread from, so reach is at most six
                // steps.
                if (dist >= LEAF_REACH) continue
                for (side in Direction.entries) {
                    val next = pos.relative(side)
                    if (next in fromLogs || !level.isLoaded(next)) continue
                    if (!natural(level.getBlockState(next))) continue
                    fromLogs[next] = dist + 1
                    queue += next
                }
            }

            // The second pass starts from leaves beside any log outside [logs] and spreads only
            // through leaves the first pass found.
            val kept = HashMap<BlockPos, Int>()
            val frontier = ArrayDeque<BlockPos>()
            for (pos in fromLogs.keys) for (side in Direction.entries) {
                val other = pos.relative(side)
                if (other in logs || !isLog(level.getBlockState(other))) continue
                if (pos in kept) continue
                kept[pos] = 1
                frontier += pos
            }
            while (frontier.isNotEmpty()) {
                val pos = frontier.removeFirst()
                val dist = kept.getValue(pos)
                if (dist >= LEAF_REACH) continue
                for (side in Direction.entries) {
                    val next = pos.relative(side)
                    if (next !in fromLogs || next in kept) continue
                    kept[next] = dist + 1
                    frontier += next
                }
            }

            // Leaves within reach of both this tree and another are left out.
            return fromLogs.keys - kept.keys
        }
    }
}
