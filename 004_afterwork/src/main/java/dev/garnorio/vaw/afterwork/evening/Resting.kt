package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.SetPlaces
import dev.garnorio.vaw.world.Seats
import java.util.UUID
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Finds where a villager rests: on a seat cushion, on a seat block, lying across two cushions or two seat blocks,
 * or leaning on two cushions, at a campfire or a dining table.
 */
object Resting {
    val SEAT_BLOCKS: TagKey<Block> get() = Seats.SEAT_BLOCKS

    /** Restricts [find] to one kind of place when set. */
    @Volatile
    var onlyForTesting: Kind? = null

    enum class Kind { SEAT, CHAIR, LIE, LEAN }

    /**
     * @param spot      the block to walk to and stand on.
     * @param seat      the cushion entity sat on, if any.
     * @param facing    which way the villager faces, if set.
     * @param other     the second cushion of a lie or lean on two cushions; `null` otherwise.
     * @param headSpot  the block the head lies on when lying across two seat blocks, feet on [spot]; `null` otherwise.
     */
    data class Place(
        val kind: Kind,
        val spot: BlockPos,
        val seat: UUID?,
        val facing: Direction?,
        val other: UUID? = null,
        val headSpot: BlockPos? = null,
    )

    /**
     * Picks a resting place for [villager] within [range] blocks, weighting single seats by [weight] and
     * choosing with [roll]. Spots for which [skipped] is true are left out.
     */
    fun find(
        villager: Villager,
        level: ServerLevel,
        range: Int,
        skipped: (BlockPos) -> Boolean = { false },
        weight: (BlockPos) -> Double = { 1.0 },
        roll: () -> Double = { rollForTesting ?: villager.random.nextDouble() },
    ): Place? {
        // The volatile setting is read once, so every branch below sees the same restriction even
        // if it changes during the call.
        val seam = onlyForTesting
        val all = cushions(villager, level, range)
        val cushions = all.filter { free(level, it, villager) && !skipped(it.blockPosition()) && eligible(level, it) }
        val blocks = seatBlocks.near(level, villager.blockPosition(), range)
            .filter { Seats.blockFree(level, it, villager) && !skipped(it) && eligible(level, it) }

        // Each entry holds a weight and a builder. Only the chosen entry's place is built, so the
        // block-state read and the lie-or-lean coin flip happen for that entry alone.
        val places = ArrayList<Pair<Double, () -> Place>>()
        if (seam == null || seam == Kind.SEAT) {
            // Neighbours are checked against all cushions, not just the free ones. A cushion
            // beside an occupied or skipped cushion at a campfire is not offered alone, even
            // though that pair is not offered either.
            for (cushion in singleCushions(level, all, cushions)) {
                places.add(weight(cushion.blockPosition()) to { Place(Kind.SEAT, cushion.blockPosition(), cushion.uuid, null) })
            }
        }
        if (seam == null || seam == Kind.CHAIR) {
            for (pos in singleSeatBlocks(level, blocks)) {
                places.add(weight(pos) to { chairAt(level, pos) })
            }
        }
        if (seam != Kind.SEAT && seam != Kind.CHAIR) {
            for ((one, other) in cushionPairs(level, cushions)) {
                // Pairs always weigh 1.0 and never go through [weight].
                places.add(1.0 to {
                    // With no restriction a coin flip chooses lie or lean. A LIE restriction gives
                    // false and so lies, and a LEAN restriction leans.
                    onTwoCushions(villager, one, other, if (seam == null) villager.random.nextBoolean() else seam == Kind.LEAN)
                })
            }
        }
        if (seam == null || seam == Kind.LIE) {
            for ((one, other) in seatBlockPairs(level, blocks)) {
                places.add(1.0 to { acrossTwoSeatBlocks(villager, one, other) })
            }
        }
        if (places.isEmpty()) return null
        // The roll is taken once, after every candidate has been listed.
        return places[SetPlaces.pick(places.map { it.first }, roll())].second()
    }

    /** Fixed roll for [find] when set. */
    @Volatile
    var rollForTesting: Double? = null

    /**
     * Whether a villager may lean at [place]: a chair place on a wool carpet near a campfire.
     */
    fun mayLean(level: ServerLevel, place: Place): Boolean =
        place.kind == Kind.CHAIR && level.getBlockState(place.spot).`is`(BlockTags.WOOL_CARPETS) &&
            Campfires.around(level, place.spot)

    /**
     * Whether [pos] is a place for this feature — by a campfire, or at a dining table.
     */
    fun eligible(level: ServerLevel, pos: BlockPos, height: Double): Boolean =
        Campfires.around(level, pos) || Tables.isPlace(level, pos, height)

    /**
     * Height is the cushion's offset inside its block. For example, y = 64.5 in block 64 gives
     * 0.5.
     */
    private fun eligible(level: ServerLevel, cushion: Entity): Boolean =
        eligible(level, cushion.blockPosition(), cushion.y - cushion.blockPosition().y)

    private fun eligible(level: ServerLevel, pos: BlockPos): Boolean =
        eligible(level, pos, Tables.seatBlockHeight(level, pos))

    /** Whether both spots are at a campfire. */
    private fun pairAtFire(level: ServerLevel, one: BlockPos, other: BlockPos): Boolean =
        Campfires.around(level, one) && Campfires.around(level, other)


    /**
     * A seat at [spot] facing [campfire]: the nearest free cushion there, else the block itself if free; null otherwise.
     */
    fun dinnerSeat(level: ServerLevel, spot: BlockPos, campfire: BlockPos, villager: Villager): Place? {
        val facing = Direction.getApproximateNearest((campfire.x - spot.x).toFloat(), 0.0f, (campfire.z - spot.z).toFloat())
        val centre = Vec3.atBottomCenterOf(spot)
        // The box reaches 0.8 past each block edge. The filter below narrows it to 0.8 from the
        // bottom centre, so for a spot at x = 10 a cushion at x from 9.7 to 11.3 counts.
        val near = AABB(spot).inflate(DINNER_SEAT, LEVEL, DINNER_SEAT)

        val cushion = level.getEntitiesOfClass(Entity::class.java, near) { Seats.isSeat(it) }
            .filter { free(level, it, villager) && abs(it.x - centre.x) <= DINNER_SEAT && abs(it.z - centre.z) <= DINNER_SEAT }
            .minByOrNull { it.position().distanceToSqr(centre) }
        // A free cushion at the spot wins over the block itself.
        if (cushion != null) return Place(Kind.SEAT, spot, cushion.uuid, facing)
        if (Seats.blockFree(level, spot, villager)) return Place(Kind.CHAIR, spot, null, facing)
        return null
    }


    /**
     * A cushion stands on [spot]?
     */
    fun cushionAt(level: ServerLevel, spot: BlockPos): Boolean {
        val centre = Vec3.atBottomCenterOf(spot)
        val near = AABB(spot).inflate(DINNER_SEAT, LEVEL, DINNER_SEAT)
        return level.getEntitiesOfClass(Entity::class.java, near) {
            Seats.isSeat(it) && abs(it.x - centre.x) <= DINNER_SEAT && abs(it.z - centre.z) <= DINNER_SEAT
        }.isNotEmpty()
    }

    /**
     * The entity [seat] if it is still a seat free for [self]; null otherwise.
     */
    fun seatEntity(level: ServerLevel, seat: UUID, self: Villager? = null): Entity? {
        val entity = level.getEntity(seat) ?: return null
        // With [self] null, a cushion is free only if the free check allows it with no villager
        // excepted.
        return entity.takeIf { Seats.isSeat(it) && free(level, it, self) }
    }

    /**
     * Whether [seat] is still an alive seat, whoever is on it.
     */
    fun cushionThere(level: ServerLevel, seat: UUID): Boolean {
        val entity = level.getEntity(seat) ?: return false
        // Occupancy is not checked here, only that the entity still exists, is alive and is a
        // seat.
        return entity.isAlive && Seats.isSeat(entity)
    }

    fun isSeat(entity: Entity?): Boolean = Seats.isSeat(entity)

    /**
     * A seat for [villager] up to [range] blocks away - a cushion or a seat block, a coin flip deciding which is tried first.
     */
    fun seat(villager: Villager, level: ServerLevel, range: Int): Place? =
        if (villager.random.nextBoolean()) cushion(villager, level, range) ?: chair(villager, level, range)
        else chair(villager, level, range) ?: cushion(villager, level, range)

    /**
     * Free eligible cushions, nearest first.
     */
    fun freeCushions(villager: Villager, level: ServerLevel, range: Int): List<Entity> =
        cushions(villager, level, range)
            .filter { free(level, it, villager) && eligible(level, it) }
            .sortedBy { it.distanceToSqr(villager) }

    private fun cushion(villager: Villager, level: ServerLevel, range: Int): Place? {
        val all = cushions(villager, level, range)
        val free = all.filter { free(level, it, villager) && eligible(level, it) }
        // The nearest single cushion is chosen.
        val cushion = singleCushions(level, all, free).minByOrNull { it.distanceToSqr(villager) } ?: return null
        return Place(Kind.SEAT, cushion.blockPosition(), cushion.uuid, null)
    }

    private fun chair(villager: Villager, level: ServerLevel, range: Int): Place? {
        val pos = villager.blockPosition()
        return seatBlocks.near(level, pos, range)
            .filter { Seats.blockFree(level, it, villager) && eligible(level, it) }
            .let { singleSeatBlocks(level, it).firstOrNull() }
            ?.let { chairAt(level, it) }
    }

    /**
     * A cushion counts as single unless some other cushion is beside it and both are at a
     * campfire. A neighbour away from the fire does not stop it being single.
     */
    private fun singleCushions(level: ServerLevel, all: List<Entity>, free: List<Entity>): List<Entity> =
        free.filter { cushion -> all.none { it != cushion && besideSeat(cushion, it) && pairAtFire(level, cushion.blockPosition(), it.blockPosition()) } }

    /**
     * Cushions more than 0.5 apart in height are never side by side.
     */
    private fun besideSeat(one: Entity, other: Entity): Boolean =
        abs(one.y - other.y) <= LEVEL && beside((other.x - one.x), (other.z - one.z)) != null

    /**
     * The neighbouring seat block need not be free. Only being beside it at a campfire keeps [pos]
     * out of the single seats.
     */
    private fun singleSeatBlocks(level: ServerLevel, free: List<BlockPos>): List<BlockPos> =
        free.filter { pos -> Direction.Plane.HORIZONTAL.none { level.getBlockState(pos.relative(it)).`is`(SEAT_BLOCKS) && pairAtFire(level, pos, pos.relative(it)) } }

    private fun chairAt(level: ServerLevel, pos: BlockPos): Place {
        val facing = level.getBlockState(pos).takeIf { it.hasProperty(BlockStateProperties.HORIZONTAL_FACING) }
            ?.getValue(BlockStateProperties.HORIZONTAL_FACING)
        return Place(Kind.CHAIR, pos, null, facing)
    }

    /**
     * Pairs of free cushions side by side, both at a campfire.
     */
    private fun cushionPairs(level: ServerLevel, free: List<Entity>): List<Pair<Entity, Entity>> = buildList {
        // Pairing only with later entries lists each unordered pair once.
        for (i in free.indices) for (other in free.subList(i + 1, free.size))
            if (besideSeat(free[i], other) && pairAtFire(level, free[i].blockPosition(), other.blockPosition())) add(free[i] to other)
    }

    /**
     * Lie across two side-by-side cushions, feet on the one nearer the villager; or, when [lean], lean on the nearer one
     * facing away from the farther one.
     */
    private fun onTwoCushions(villager: Villager, one: Entity, other: Entity, lean: Boolean): Place {
        // On equal distances, [one] takes the feet.
        val (near, far) = if (one.distanceToSqr(villager) <= other.distanceToSqr(villager)) one to other else other to one
        // cushionPairs keeps only pairs whose offset [beside] maps to a direction.
        val towards = beside((far.x - near.x), (far.z - near.z))!!
        // Leaning faces away from the far cushion, while lying faces towards it.
        return if (lean) Place(Kind.LEAN, near.blockPosition(), near.uuid, towards.opposite, far.uuid)
        else Place(Kind.LIE, near.blockPosition(), near.uuid, towards, far.uuid)  // feet on the near cushion, head on the far one.
    }

    /** Free seat blocks next to each other (east or south), both at a campfire. */
    private fun seatBlockPairs(level: ServerLevel, free: List<BlockPos>): List<Pair<BlockPos, BlockPos>> {
        // Looking only east and south lists each adjacent pair once. The set makes the neighbour
        // lookup constant time.
        val set = free.toHashSet()
        return free.flatMap { one ->
            listOf(Direction.EAST, Direction.SOUTH).map(one::relative)
                .filter { it in set && pairAtFire(level, one, it) }.map { one to it }
        }
    }

    /** Lie across two seat blocks, feet on the one nearer the villager, facing towards the head block. */
    private fun acrossTwoSeatBlocks(villager: Villager, one: BlockPos, other: BlockPos): Place {
        val here = villager.position()
        // On equal distances, [one] takes the feet.
        val (feet, head) = if (Vec3.atBottomCenterOf(one).distanceToSqr(here) <= Vec3.atBottomCenterOf(other).distanceToSqr(here)) one to other else other to one
        val facing = Direction.getApproximateNearest((head.x - feet.x).toFloat(), 0.0f, (head.z - feet.z).toFloat())
        return Place(Kind.LIE, feet, null, facing, headSpot = head)
    }

    /**
     * Direction of the offset ([dx], [dz]) when it is about one block along an axis; otherwise null.
     */
    private fun beside(dx: Double, dz: Double): Direction? = when {
        // For example, dx = 1.2 and dz = 0.1 give EAST, and dx = -0.8 gives WEST. Both arms cannot
        // match at once, because |dx| < 0.3 puts |dx| at least 0.7 away from 1.
        abs(dz) < ACROSS && abs(abs(dx) - 1.0) < ALONG -> if (dx > 0) Direction.EAST else Direction.WEST
        abs(dx) < ACROSS && abs(abs(dz) - 1.0) < ALONG -> if (dz > 0) Direction.SOUTH else Direction.NORTH
        else -> null
    }

    /**
     * Seat entities within [range] blocks of the villager.
     */
    private fun cushions(villager: Villager, level: ServerLevel, range: Int): List<Entity> {
        // The box is the villager's block grown by [range] sideways and by a fixed 8 up and down,
        // whatever [range] is.
        val near = AABB(villager.blockPosition()).inflate(range.toDouble(), 8.0, range.toDouble())
        return level.getEntitiesOfClass(Entity::class.java, near) { Seats.isSeat(it) }
    }

    /**
     * Free when no one else is sitting on it.
     */
    fun blockFree(level: ServerLevel, pos: BlockPos, self: Villager): Boolean = Seats.blockFree(level, pos, self)

    fun free(level: ServerLevel, cushion: Entity, self: Villager? = null): Boolean =
        Seats.cushionFree(level, cushion, self)

    /**
     * Cached scan for seat blocks.
     */
    private val seatBlocks = Scans { it.`is`(SEAT_BLOCKS) }

    /**
     * Forgets the cached seat blocks.
     */
    fun clear() {
        seatBlocks.clear()
    }

    /** How far from one block apart along an axis two cushions may be and still count as side by side. */
    private const val ALONG = 0.3

    /** How far off the axis two cushions may be and still count as side by side. */
    private const val ACROSS = 0.3

    /** Height tolerance for cushions side by side and around a dinner spot. */
    private const val LEVEL = 0.5

    /** Horizontal reach around a dinner spot in which a cushion counts as on it. */
    private const val DINNER_SEAT = 0.8
}
