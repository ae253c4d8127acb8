package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.scan.ScanCache
import dev.garnorio.vaw.more.MoreVillagersAtWork
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.animal.bee.Bee
import net.minecraft.world.level.block.BeehiveBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.DoublePlantBlock
import net.minecraft.world.level.block.TallFlowerBlock
import net.minecraft.world.level.block.entity.BeehiveBlockEntity
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf
import net.minecraft.world.phys.AABB

/**
 * The shape of the bee yard around a station hive: the blocks the beekeeper works.
 *
 * Scanned from the station out, in a cube of [REACH] blocks each way. The station itself and
 * every beehive in the cube without a shelf beside it is a hive. Flowers are counted; small
 * and tall flowers, bare grass blocks and clearable plants standing on grass blocks are
 * collected as well.
 *
 * Scans are cached in a [ScanCache] for [TTL_TICKS] and dropped by [changed].
 */
class Apiary(
    val hives: List<BlockPos>,
    val flowers: Int,
    val smallFlowers: List<BlockPos>,
    val tallFlowers: List<BlockPos>,
    val grass: List<BlockPos>,
    val tallGrass: List<BlockPos>,
    val shortGrass: List<BlockPos>,
    /** The [REACH] cube around the station. */
    val box: AABB,
) {
    /** The living bees within [BEE_RANGE] of the yard's box. */
    fun bees(level: ServerLevel): List<Bee> {
        // The box spans 9 blocks each way; widened by 8 on every side, bees are gathered from a
        // 25-block cube.
        val bounds = box.inflate(BEE_RANGE)
        return level.getEntitiesOfClass(Bee::class.java, bounds) { it.isAlive }
    }

    /** The bees of the yard, inside and out: in the hives, or outside with no home or a home in the yard. */
    fun residents(level: ServerLevel, bees: List<Bee>): Int {
        // A set, so each bee's home check is a single lookup.
        val owned = hives.toSet()
        // A hive whose block entity is missing or of another type adds 0.
        val asleep = hives.sumOf {
            (level.getBlockEntity(it) as? BeehiveBlockEntity)?.occupantCount ?: 0
        }
        // Homeless bees count as residents. Bees homed outside the yard are left out, though they
        // were gathered nearby.
        val stray = bees.count { bee ->
            val home = bee.hivePos
            home == null || home in owned
        }
        return asleep + stray
    }

    companion object {
        /** How far from the station the yard is, in blocks each way. */
        const val REACH = 4

        const val HEIGHT = 4

        /** How far past the yard's box bees are gathered. */
        private const val BEE_RANGE = 8.0

        /** How long a scan is cached, in ticks. */
        private const val TTL_TICKS = 40L

        /** Plants the beekeeper clears from grass blocks. */
        val CLEARS: TagKey<Block> = TagKey.create(
            Registries.BLOCK,
            Identifier.fromNamespaceAndPath(MoreVillagersAtWork.NAMESPACE, "beekeeper_clears"),
        )

        /**
         * Keys are immutable, so a mutable position passed in can't later shift its entry.
         */
        private val cache = ScanCache<BlockPos, Apiary>(TTL_TICKS)

        /** The cached shape around the station. */
        fun of(level: ServerLevel, station: BlockPos, now: Long): Apiary =
            cache.get(station.immutable(), now) { scan(level, station) }

        /** Something changed nearby: the station's shape must be read fresh. */
        fun changed(station: BlockPos) {
            cache.invalidate(station.immutable())
        }

        private fun scan(level: ServerLevel, station: BlockPos): Apiary {
            // The station is listed first and always, whatever stands beside it.
            val hives = arrayListOf(station.immutable())
            var flowers = 0
            val tulips = mutableListOf<BlockPos>()
            val towers = mutableListOf<BlockPos>()
            val grass = mutableListOf<BlockPos>()
            val brush = mutableListOf<BlockPos>()
            val weeds = mutableListOf<BlockPos>()

            // With REACH 4 this is a 9×9×9 cube of 729 positions.
            val near = station.offset(-REACH, -REACH, -REACH)
            val far = station.offset(REACH, REACH, REACH)
            for (pos in BlockPos.betweenClosed(near, far)) {
                // Unloaded positions add nothing to the yard.
                if (!level.isLoaded(pos)) continue
                val state = level.getBlockState(pos)

                // The station is already a hive; skipping it keeps it from being listed twice.
                if (pos != station) {
                    if (state.block is BeehiveBlock && state.`is`(BlockTags.BEEHIVES)) {
                        // A hive with a shelf beside it is left out of this yard. Any hive is
                        // never tested as flower or grass.
                        if (!hasShelf(level, pos)) hives.add(pos.immutable())
                        continue
                    }
                    if (state.`is`(BlockTags.FLOWERS)) {
                        // Only the lower half of a double plant is kept, so a tall flower counts
                        // once.
                        val bottom = state.block !is DoublePlantBlock ||
                            state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER
                        if (!bottom) continue
                        flowers++
                        when {
                            // A flower in neither group adds to the count only.
                            state.`is`(BlockTags.SMALL_FLOWERS) -> tulips.add(pos.immutable())
                            state.block is TallFlowerBlock -> towers.add(pos.immutable())
                        }
                        continue
                    }
                    if (state.`is`(Blocks.GRASS_BLOCK) && level.getBlockState(pos.above()).isAir) {
                        grass.add(pos.immutable())
                        continue
                    }
                    // Single-block plants go to the short list and the lower halves of double
                    // plants to the tall list. Upper halves are dropped, so each plant appears
                    // once.
                    if (state.`is`(CLEARS) && level.getBlockState(pos.below()).`is`(Blocks.GRASS_BLOCK)) {
                        when {
                            state.block !is DoublePlantBlock -> weeds.add(pos.immutable())
                            state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER ->
                                brush.add(pos.immutable())
                        }
                    }
                }
            }

            // Here tulips are the small flowers, towers the tall flowers, brush the tall grass and
            // weeds the short grass. AABB(station) is one block, so inflating by REACH gives the
            // same 9-block cube that was scanned.
            return Apiary(
                hives, flowers, tulips, towers, grass, brush, weeds,
                AABB(station).inflate(REACH.toDouble(), REACH.toDouble(), REACH.toDouble()),
            )
        }

        /** Whether any block beside the hive is a shelf. */
        private fun hasShelf(level: ServerLevel, pos: BlockPos) =
            Direction.entries.any { level.getBlockState(pos.relative(it)).`is`(VawTags.SHELVES) }
    }
}
