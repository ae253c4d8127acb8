/*
 * Tests seat blocks and how path searches treat them. `BlockSeats.sitOn` seats a villager on a
 * stair block through a seat entity, and `seats` lists such entities near the stair. The first
 * test sits, stands up and checks that a seat left without a rider is swept. `pathType` rebuilds
 * the node-type lookup with the seat hooks applied, so the second test can compare what different
 * searchers see on the seated square.
 */
package dev.garnorio.vaw.jobs

import dev.garnorio.vaw.StandInWorld
import dev.garnorio.vaw.world.BlockSeats
import dev.garnorio.vaw.world.FurniturePaths
import dev.garnorio.vaw.world.OccupiedSeats
import dev.garnorio.vaw.world.Seats
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SeatsTest {
    private val seat = BlockPos(0, 64, 0)

    /**
     * Only entities `BlockSeats` recognises as its own seats, within three blocks of the stair.
     */
    private fun StandInWorld.seats(): List<Entity> =
        level.getEntitiesOfClass(Entity::class.java, AABB(seat).inflate(3.0)) { BlockSeats.isOurs(it) }

    @Test
    fun `a villager sits on a seat block and stands up, and a seat nobody rides is swept`() {
        val w = StandInWorld()
        w.place(seat, "oak_stairs")
        val sitter = w.villager(seat.offset(1, 0, 0))
        val other = w.villager(seat.offset(-1, 0, 0))
        // The seat is free before anyone sits.
        assertTrue(Seats.blockFree(w.level, seat, sitter))
        assertTrue(BlockSeats.sitOn(w.level, sitter, seat))
        assertTrue(Seats.seated(sitter))
        // For a stair at y 64 the seat entity stands at 65.0.
        assertEquals(seat.y + 1.0, sitter.vehicle!!.y)
        // A second villager is refused while the seat is taken.
        assertFalse(BlockSeats.sitOn(w.level, other, seat))

        Seats.standUp(sitter)
        assertFalse(Seats.seated(sitter))
        // Standing up removes the seat entity at once.
        assertTrue(w.seats().isEmpty())

        BlockSeats.sitOn(w.level, sitter, seat)
        // Dismounting directly skips `standUp`, leaving a seat nobody rides.
        sitter.stopRiding()
        w.tick(200)
        assertTrue(w.seats().isEmpty())
    }

    /** The type of the node at [pos] for [searcher]'s path, with the hooks of the seat mixins. */
    private fun StandInWorld.pathType(searcher: Villager, pos: BlockPos): PathType {
        val context = PathfindingContext(level, searcher)
        OccupiedSeats.searching(context, searcher) // SeatPathingContextMixin, at the end of the constructor
        // The vanilla evaluator's type, before either hook is applied.
        var type = WalkNodeEvaluator().getPathType(context, pos.x, pos.y, pos.z)
        // SeatPathingNodeMixin's two handlers at the return of getPathType
        OccupiedSeats.nodeType(context, pos.x, pos.y, pos.z, type)?.let { type = it }
        FurniturePaths.nodeType(context, pos.x, pos.y, pos.z, type)?.let { type = it }
        return type
    }

    @Test
    fun `a path search sees the square of a seated villager as blocked`() {
        val w = StandInWorld()
        w.place(seat, "oak_stairs")
        val sitter = w.villager(seat.offset(1, 0, 0))
        val walker = w.villager(seat.offset(-3, 0, 0))
        // The square above the stair, where the sitter sits.
        val square = seat.above()
        assertEquals(PathType.WALKABLE, w.pathType(walker, square))
        BlockSeats.sitOn(w.level, sitter, seat)
        assertEquals(PathType.BLOCKED, w.pathType(walker, square))
        // The sitter's own search still finds its square walkable; only other searchers see it
        // blocked.
        assertEquals(PathType.WALKABLE, w.pathType(sitter, square))
    }
}
