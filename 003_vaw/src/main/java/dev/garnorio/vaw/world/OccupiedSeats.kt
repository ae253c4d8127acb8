/*
 * Remembers which villager runs each path search context and builds, on first lookup, a set of
 * packed positions held by seated villagers nearby. searching must be called for a context first,
 * since a context with no entry is never blocked. The set is then reused for every node of that
 * search.
 */
package dev.garnorio.vaw.world

import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import java.util.WeakHashMap

/**
 * Keeps villagers' path searches off the squares held by other seated villagers nearby.
 */
object OccupiedSeats {
    /**
     * Weak keys let an entry go once nothing else references its context.
     */
    private val searches = WeakHashMap<PathfindingContext, Search>()

    private class Search(private val villager: Villager) {
        // Built once per search, and only if a node is checked; NONE means no locking.
        val squares: LongOpenHashSet by lazy(LazyThreadSafetyMode.NONE) { read(villager) }
    }

    /**
     * A non-villager mob leaves any earlier entry for the same context in place.
     */
    fun searching(context: PathfindingContext, mob: Mob) {
        if (mob is Villager) searches[context] = Search(mob)
    }

    fun blocked(context: PathfindingContext, x: Int, y: Int, z: Int) =
        searches[context]?.squares?.run { !isEmpty() && contains(BlockPos.asLong(x, y, z)) } ?: false
    fun nodeType(context: PathfindingContext, x: Int, y: Int, z: Int, type: PathType): PathType? =
        if (type != PathType.BLOCKED && blocked(context, x, y, z)) PathType.BLOCKED else null
    private fun read(self: Villager): LongOpenHashSet {
        val squares = LongOpenHashSet()
        // Follow range plus a margin.
        val reach = self.getAttributeValue(Attributes.FOLLOW_RANGE) + REACH_MARGIN
        // With a follow range of 16, reach is 24 blocks to each side horizontally, plus 8 above
        // and below.
        val box = self.boundingBox.inflate(reach, HEIGHT, reach)
        for (other in self.level().getEntitiesOfClass(Villager::class.java, box) { it != self && it.isAlive && seated(it) }) {
            val x = Mth.floor(other.x)
            val z = Mth.floor(other.z)
            val box = other.boundingBox
            val from = Mth.floor(box.minY)
            // A villager spanning y 64.0 to 66.0 marks 64 and 65, since the top becomes 65.999.
            val to = Mth.floor(box.maxY - TOP_EPSILON)
            for (y in from..to) squares += BlockPos.asLong(x, y, z)
        }
        return squares
    }

    private fun seated(villager: Villager) = Seats.seated(villager)

    private const val REACH_MARGIN = 8.0

    private const val HEIGHT = 8.0

    /** Keeps a box top lying on a block boundary from counting the block above. */
    private const val TOP_EPSILON = 0.001
}
