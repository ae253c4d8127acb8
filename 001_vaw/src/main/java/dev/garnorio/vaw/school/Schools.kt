package dev.garnorio.vaw.school

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.world.Seats
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.village.poi.PoiManager
import net.minecraft.world.entity.ai.village.poi.PoiTypes
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.entity.npc.villager.VillagerProfession
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LecternBlock
import net.minecraft.world.level.block.entity.LecternBlockEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.abs

/**
 * Read-only world scans for schools: lecterns, seats and teacher spots.
 */
object Schools {
    /** Half-width, in blocks, of the seat search box around a lectern. */
    const val AREA = 6

    /** Search radius for librarian job sites. */
    const val RANGE = 32

    /**
     * Ticks per day. floorMod keeps the clock in 0..23999 even for large or negative totals, e.g.
     * 28000 becomes 4000, which is before SCHOOL_ENDS.
     */
    private const val DAY = 24000L

    /** Time of day, in ticks, from which school is out. */
    private const val SCHOOL_ENDS = 4333L

    private const val REACH = 1.5

    /** Work shift time as the villagers themselves see it, before school ends. */
    fun hours(level: ServerLevel, at: Vec3): Boolean =
        level.environmentAttributes().getValue(EnvironmentAttributes.VILLAGER_ACTIVITY, at) == Activity.WORK &&
            Math.floorMod(level.getDefaultClockTime(), DAY) < SCHOOL_ENDS

    /**
     * A lectern we teach from: loaded, holding a writable book, with no shelving beside it, and
     * claimed as an occupied librarian job site.
     */
    fun isSchool(level: ServerLevel, lectern: BlockPos): Boolean {
        if (!level.isLoaded(lectern)) return false
        val state = level.getBlockState(lectern)
        if (!state.`is`(Blocks.LECTERN) || !state.getValue(LecternBlock.HAS_BOOK)) return false

        // A missing or non-lectern block entity gives null and fails the check.
        val book = (level.getBlockEntity(lectern) as? LecternBlockEntity)?.book
        if (book == null || !book.`is`(Items.WRITABLE_BOOK)) return false

        // A lectern next to shelving on any side is not a school.
        if (Direction.entries.any { level.getBlockState(lectern.relative(it)).`is`(VawTags.SHELVES) }) return false

        // Radius 0 with an exact position match means only an occupied librarian claim on this
        // very lectern counts; an unclaimed lectern is never a school.
        val claimed = level.poiManager.getInRange({ it.`is`(PoiTypes.LIBRARIAN) }, lectern, 0, PoiManager.Occupancy.IS_OCCUPIED)
        return claimed.anyMatch { it.pos == lectern }
    }

    /** The villager's job site if they are a librarian and it is a school, else null. */
    fun teaches(villager: Villager, level: ServerLevel, jobSite: BlockPos?): BlockPos? {
        if (!villager.villagerData.profession.`is`(VillagerProfession.LIBRARIAN)) return null
        if (jobSite == null || !isSchool(level, jobSite)) return null
        return jobSite
    }

    /** Schools among the claimed librarian job sites around a spot, nearest first. */
    fun near(level: ServerLevel, from: BlockPos): List<BlockPos> =
        level.poiManager.getInRange({ it.`is`(PoiTypes.LIBRARIAN) }, from, RANGE, PoiManager.Occupancy.IS_OCCUPIED)
            .map { it.pos.immutable() }
            .filter { isSchool(level, it) }
            .sorted(compareBy { it.distSqr(from) })
            .toList()

    /**
     * Free seat blocks on the lectern's level within AREA blocks of it, followed by free cushions
     * standing on that same level.
     */
    fun freeSeats(level: ServerLevel, lectern: BlockPos, villager: Villager): List<Seat> {
        // Y offset 0 keeps the scan on the lectern's own level: a 13 by 13 square, 169 positions.
        // immutable() is needed because betweenClosed hands out one reused mutable position.
        val blocks = BlockPos.betweenClosed(lectern.offset(-AREA, 0, -AREA), lectern.offset(AREA, 0, AREA))
            .map { it.immutable() }
            .filter { level.getBlockState(it).`is`(Seats.SEAT_BLOCKS) && Seats.blockFree(level, it, villager) }
            .map { Seat(it, null) }

        // The box reaches one block up and down, but the filter keeps only cushions whose block
        // position is on the lectern's level.
        val cushions = level.getEntitiesOfClass(Entity::class.java, AABB(lectern).inflate(AREA.toDouble(), 1.0, AREA.toDouble())) {
            Seats.isSeat(it) && it.blockPosition().y == lectern.y && Seats.cushionFree(level, it, villager)
        }.map { Seat(it.blockPosition(), it.uuid) }

        return blocks + cushions
    }

    /** The nearest school with a free seat that is not skipped, paired with the seat closest to the villager. */
    fun seatFor(level: ServerLevel, villager: Villager, skipped: (BlockPos) -> Boolean): Pair<BlockPos, Seat>? {
        val here = villager.blockPosition()

        // Schools come nearest first, so the first one with any usable seat wins, even if a
        // farther school has a seat closer to the villager.
        for (lectern in near(level, here)) {
            val seat = freeSeats(level, lectern, villager)
                .filterNot { skipped(it.spot) }
                .minByOrNull { it.spot.distSqr(villager.blockPosition()) }
            if (seat != null) return lectern to seat
        }

        return null
    }

    /** Standable spots one block in front of the lectern and to either side of that spot. */
    fun teacherSpots(level: ServerLevel, lectern: BlockPos): List<BlockPos> {
        val state = level.getBlockState(lectern)
        // A non-lectern block yields no spots.
        if (!state.hasProperty(LecternBlock.FACING)) return emptyList()

        val front = lectern.relative(state.getValue(LecternBlock.FACING))

        val facing = state.getValue(LecternBlock.FACING)
        return listOf(
            front,
            front.relative(facing.clockWise),
            front.relative(facing.counterClockWise),
        ).filter { standable(level, it) }
    }

    /**
     * Unlike teacherSpots, there is no property check, so the block must be a lectern.
     */
    fun teacherFacing(level: ServerLevel, lectern: BlockPos): Direction =
        level.getBlockState(lectern).getValue(LecternBlock.FACING).opposite

    private fun standable(level: ServerLevel, at: BlockPos): Boolean {
        // Room for body and head, and a solid floor.
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty
            && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty
            && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty
    }

    /** Horizontal direction from a point to a lectern. */
    fun facing(from: BlockPos, lectern: BlockPos): Direction =
        Direction.getApproximateNearest((lectern.x - from.x).toFloat(), 0f, (lectern.z - from.z).toFloat())

    /** Whether a villager is within reach of the centre of the seat spot. */
    fun atSeat(villager: Villager, spot: BlockPos): Boolean {
        val centre = Vec3.atBottomCenterOf(spot)
        // Horizontal bounds include exactly REACH, while the vertical bound excludes it.
        return abs(villager.x - centre.x) <= REACH && abs(villager.z - centre.z) <= REACH && abs(villager.y - centre.y) < REACH
    }

    /**
     * cushion is null for seat blocks and holds the entity's UUID for cushions.
     */
    data class Seat(val spot: BlockPos, val cushion: UUID?)
}
