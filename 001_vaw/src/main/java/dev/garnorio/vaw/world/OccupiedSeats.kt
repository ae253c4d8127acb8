package dev.garnorio.vaw.world

import it.unimi.dsi.fastutil.longs.LongOpenHashSet

import java.util.WeakHashMap

import kotlin.LazyThreadSafetyMode

import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext

/** Marks the squares held by seated villagers as blocked for a villager's path search. */
object OccupiedSeats {
    private class Search(val villager: Villager) {
        /**
         * Read at most once per search, on the first node test. NONE means no locking, so a Search
         * must be used from one thread.
         */
        val squares: LongOpenHashSet by lazy(LazyThreadSafetyMode.NONE) { read(villager) }
    }

    /**
     * Weak keys drop a search's entry once its context is no longer referenced elsewhere.
     */
    private val searches = WeakHashMap<PathfindingContext, Search>()

    fun searching(
        context: PathfindingContext,
        mob: Mob,
    ) {
        // Non-villagers get no entry, so blocked() is false for their nodes.
        if (mob is Villager) searches[context] = Search(mob)
    }

    /** The villager this search routes for. */
    fun searcher(context: PathfindingContext): Villager? = searches[context]?.villager

    fun blocked(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
    ): Boolean = searches[context]?.let { it.squares.isNotEmpty() && it.squares.contains(BlockPos.asLong(x, y, z)) } ?: false

    /**
     * Blocked for a node this search must avoid that is not blocked already; null leaves the
     * node's type as it is.
     */
    fun nodeType(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        type: PathType,
    ): PathType? = if (type == PathType.BLOCKED || !blocked(context, x, y, z)) null else PathType.BLOCKED

    /** The squares held by the other seated villagers within reach of [self]. */
    private fun read(self: Villager): LongOpenHashSet {
        val squares = LongOpenHashSet()
        // With a follow range of 48 the scan reaches 56 blocks sideways and 8 up and down.
        val reach = self.getAttributeValue(Attributes.FOLLOW_RANGE) + REACH_MARGIN
        val nearby =
            self.level().getEntitiesOfClass(Villager::class.java, self.boundingBox.inflate(reach, HEIGHT, reach)) {
                // The searcher is excluded so its own square never blocks its path.
                it !== self && it.isAlive && seated(it)
            }
        for (villager in nearby) {
            // Only the column under the villager's centre is marked, not every column its box
            // overlaps.
            val x = Mth.floor(villager.x)
            val z = Mth.floor(villager.z)
            // every block the villager's box spans in height
            val feet = villager.boundingBox
            // The epsilon keeps a box top lying exactly on a block boundary from adding the block
            // above: minY 64.0 and maxY 66.0 give y 64..65.
            for (y in Mth.floor(feet.minY)..Mth.floor(feet.maxY - TOP_EPSILON)) {
                squares.add(BlockPos.asLong(x, y, z))
            }
        }
        return squares
    }

    private const val REACH_MARGIN = 8.0
    private const val HEIGHT = 8.0
    private const val TOP_EPSILON = 1.0e-3

    /** Whether the villager is seated. */
    private fun seated(villager: Villager): Boolean = Seats.seated(villager)
}
