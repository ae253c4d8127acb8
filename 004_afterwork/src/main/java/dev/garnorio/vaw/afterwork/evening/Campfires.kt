package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.logic.CampfireSides
import dev.garnorio.vaw.afterwork.mixin.CampfireAccessor
import dev.garnorio.vaw.afterwork.world.CampfireCompat
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.BlockTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.LevelEvent
import net.minecraft.world.level.block.entity.CampfireBlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.gameevent.GameEvent
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext
import net.minecraft.world.phys.AABB

/** What villagers know about campfires: finding a free spot to cook at, who owns a slot, cooking timers. */
object Campfires {

    /** Cached scan for campfire blocks. */
    private val scans = Scans { it.`is`(BlockTags.CAMPFIRES) }

    /** A campfire with a beehive within this many blocks above it is taken as smoked out and never used. */
    private const val HIVE_SMOKE_REACH = 5

    fun clear() = scans.clear()

    /**
     * Only spots that pass isDinnerCampfire are returned.
     */
    fun near(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        scans
            .near(level, around, range)
            .filter { isDinnerCampfire(level, it) }

    /** What counts as somewhere to sit down to dinner. */
    fun isDinnerCampfire(level: ServerLevel, pos: BlockPos): Boolean =
        level.getBlockState(pos).let { it.`is`(BlockTags.CAMPFIRES) && !it.getValue(CampfireBlock.WATERLOGGED) } &&
            !underHive(level, pos) &&
            (0..3).any { hasSeat(level, sideSpot(pos, it)) }

    /**
     * Looks only straight up, one to five blocks above the campfire.
     */
    private fun underHive(level: ServerLevel, pos: BlockPos): Boolean =
        (1..HIVE_SMOKE_REACH).map { pos.above(it) }.any { level.getBlockState(it).`is`(BlockTags.BEEHIVES) }

    /** Whether a dinner campfire lies within a 7×7 area around [pos], at most a block up or down. */
    fun around(
        level: ServerLevel,
        pos: BlockPos,
    ): Boolean =
        scans.near(level, pos, 5).any {
            // The scan reaches 5, but only campfires within 3 sideways and 1 vertically count,
            // giving the 7×7 area.
            abs(it.x - pos.x) <= AROUND &&
                abs(it.z - pos.z) <= AROUND &&
                abs(it.y - pos.y) <= 1 &&
                isDinnerCampfire(level, it)
        }

    /** The spot [SIDE_DISTANCE] blocks out from the campfire on the given horizontal side. */
    fun sideSpot(
        campfire: BlockPos,
        side: Int,
    ): BlockPos = campfire.relative(Direction.from2DDataValue(side), SIDE_DISTANCE)

    /** How far out from the campfire its side spots sit. */
    const val SIDE_DISTANCE = 2

    /** A seat block with headroom above and a solid floor below, or a cushion. */
    fun hasSeat(level: ServerLevel, spot: BlockPos): Boolean =
        (level.getBlockState(spot).`is`(Resting.SEAT_BLOCKS) &&
            level.getBlockState(spot.above()).getCollisionShape(level, spot.above()).isEmpty &&
            level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP)) ||
            Resting.cushionAt(level, spot)

    fun isLit(
        level: ServerLevel,
        pos: BlockPos,
    ): Boolean = level.getBlockState(pos).let { it.`is`(BlockTags.CAMPFIRES) && it.getValue(CampfireBlock.LIT) }

    /** Which slot faces [side], given the campfire's facing. */
    fun slotOn(
        level: ServerLevel,
        pos: BlockPos,
        side: Int,
    ): Int =
        CampfireSides.slotOn(side, level.getBlockState(pos).getValue(CampfireBlock.FACING).get2DDataValue())

    /** The campfire block entity at [pos], if there is one. */
    private fun entity(
        level: ServerLevel,
        pos: BlockPos,
    ): CampfireBlockEntity? = level.getBlockEntity(pos) as? CampfireBlockEntity

    /**
     * A missing campfire reads as empty.
     */
    fun slot(
        level: ServerLevel,
        pos: BlockPos,
        slot: Int,
    ): ItemStack = entity(level, pos)?.items?.get(slot) ?: ItemStack.EMPTY

    /** Makes fire impassable for this mob's pathfinding. */
    fun keepClear(villager: Mob) {
        // A negative malus already makes fire impassable, so it is only overwritten when fire is
        // still walkable.
        if (villager.getPathfindingMalus(PathType.FIRE) >= 0f) {
            villager.setPathfindingMalus(PathType.FIRE, -1f)
        }
    }

    /** For villager searches, blocks a neighbour-hazard node that has a campfire beside it. */
    fun besideCampfire(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        type: PathType,
    ): PathType? {
        // Null leaves the computed path type unchanged; only the four BESIDE types, and only in
        // searches recorded for villagers, are ever turned into BLOCKED.
        if (type !in BESIDE || !forVillager(context)) return null
        val pos = BlockPos.MutableBlockPos()
        for (dx in -1..1) {
            for (dy in -1..1) {
                for (dz in -1..1) {
                    // Only the eight columns around the node count, at its own height and one up
                    // or down; a campfire directly above or below the node is skipped.
                    if (dx == 0 && dz == 0) continue
                    if (isCampfire(context.getBlockState(pos.set(x + dx, y + dy, z + dz)))) return PathType.BLOCKED
                }
            }
        }
        return null
    }

    /** Path types that get blocked for villagers when a campfire is next to them. */
    private val BESIDE =
        setOf(
            PathType.FIRE_IN_NEIGHBOR,
            PathType.DAMAGING_IN_NEIGHBOR,
            PathType.WATER_BORDER,
            PathType.DAMAGE_CAUTIOUS,
        )

    /** Weakly held, so finished searches drop out on their own. */
    private val villagerSearches: MutableSet<PathfindingContext> =
        Collections.newSetFromMap(
            WeakHashMap<PathfindingContext, Boolean>(),
        )

    /** Remembers the searches made for villagers. */
    fun searching(
        context: PathfindingContext,
        mob: Mob,
    ) {
        // Other mobs' searches are never recorded, so besideCampfire leaves their paths alone.
        if (mob is Villager) villagerSearches.add(context)
    }

    fun forVillager(context: PathfindingContext) = context in villagerSearches

    fun isCampfire(state: BlockState) = state.`is`(BlockTags.CAMPFIRES)

    /** Close enough to cook by hand. */
    const val REACH = 2.5

    /** How far around a campfire counts as near it, and how far to look for other villagers at it. */
    const val AROUND = 3

    fun withinReach(
        by: Entity,
        pos: BlockPos,
    ): Boolean {
        // Horizontal distance from the block centre. Example: reach 2.5 + 0.5 = 3.0, so standing 3
        // blocks out along x is still in reach. Height must be under 1.5 from the block's base.
        val dx = by.x - (pos.x + 0.5)
        val dz = by.z - (pos.z + 0.5)
        val reach = REACH + CUSHION_SLACK
        return dx * dx + dz * dz <= reach * reach && abs(by.y - pos.y) < REACH_HEIGHT
    }

    /** Squares two out from the campfire, three along each side. */
    private val WORK_SQUARES: List<BlockPos> =
        (-1..1).flatMap { across ->
            listOf(
                BlockPos(2, 0, across),
                BlockPos(-2, 0, across),
                BlockPos(across, 0, 2),
                BlockPos(across, 0, -2),
            )
        }

    /** Extra horizontal reach allowed beyond [REACH]. */
    private const val CUSHION_SLACK = 0.5
    private const val REACH_HEIGHT = 1.5

    const val FOOD_SLACK = 100

    /** The nearest free work square around the campfire that the villager can stand or sit on. */
    fun standingSpot(
        level: ServerLevel,
        pos: BlockPos,
        villager: Villager,
    ): BlockPos? {
        // Block positions of other living villagers within 3 blocks sideways and 1 up or down;
        // those squares are never offered.
        val their =
            level
                .getEntitiesOfClass(
                    Villager::class.java,
                    AABB(pos).inflate(AROUND.toDouble(), 1.0, AROUND.toDouble()),
                ) { it !== villager && it.isAlive }
                .map { it.blockPosition() }
        // Tries the 12 work squares and takes the one closest to the villager, or null when none
        // is free and usable.
        return WORK_SQUARES
            .map { pos.offset(it) }
            .filter { it !in their && (standable(level, it) || hasSeat(level, it)) }
            .minByOrNull { it.distToCenterSqr(villager.position()) }
    }

    fun standable(
        level: ServerLevel,
        pos: BlockPos,
    ): Boolean =
        level.getBlockState(pos).getCollisionShape(level, pos).isEmpty &&
            level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty &&
            level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)

    /**
     * Light a campfire the way a player would: right-click it with flint and steel. True if it's burning afterwards.
     */
    fun light(
        level: ServerLevel,
        pos: BlockPos,
        by: Entity,
    ): Boolean {
        val state = level.getBlockState(pos)
        // canLight is false for a campfire that is already burning, so that case reports success
        // without needing reach.
        if (!CampfireBlock.canLight(state)) return isLit(level, pos)
        if (!withinReach(by, pos)) return false
        // Not while something is standing in it.
        if (level.getEntitiesOfClass(LivingEntity::class.java, AABB(pos)).isNotEmpty()) return false
        // Pitch varies between 0.8 and 1.2.
        level.playSound(
            null,
            pos,
            SoundEvents.FLINTANDSTEEL_USE,
            SoundSource.BLOCKS,
            1f,
            level.random.nextFloat() * 0.4f + 0.8f,
        )
        level.setBlock(pos, state.setValue(CampfireBlock.LIT, true), Block.UPDATE_ALL_IMMEDIATE)
        level.gameEvent(by, GameEvent.BLOCK_CHANGE, pos)
        return true
    }

    fun douse(
        level: ServerLevel,
        pos: BlockPos,
        by: Entity,
    ): Boolean {
        val state = level.getBlockState(pos)
        // Anything that is not a burning campfire counts as already out.
        if (!state.`is`(BlockTags.CAMPFIRES) || !state.getValue(CampfireBlock.LIT)) return true
        if (!withinReach(by, pos)) return false
        putOut(level, pos, state, by)
        return true
    }

    fun goOut(
        level: ServerLevel,
        pos: BlockPos,
    ) {
        // Needs no entity and no reach check, unlike douse; nothing happens unless the campfire is
        // lit.
        if (!isLit(level, pos)) return
        putOut(level, pos, level.getBlockState(pos), null)
    }

    /** Level event for the sound of a fire being put out. */
    private const val EXTINGUISH = LevelEvent.SOUND_EXTINGUISH_FIRE

    private fun putOut(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
        by: Entity?,
    ) {
        // Plays the extinguish sound before the lit state is cleared.
        level.levelEvent(null, EXTINGUISH, pos, 0)
        CampfireCompat.douse(by, level, pos, state)
        level.setBlock(pos, state.setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL_IMMEDIATE)
    }

    /** Whether anything is on the campfire. */
    fun cooking(
        level: ServerLevel,
        pos: BlockPos,
    ): Boolean = entity(level, pos)?.items?.any { !it.isEmpty() } == true

    /**
     * Ticks until [slot] is done, or until everything on the campfire is done if no slot is given.
     */
    fun timeLeft(
        level: ServerLevel,
        pos: BlockPos,
        slot: Int? = null,
    ): Int {
        val campfire = entity(level, pos) ?: return 0
        val accessor = campfire as CampfireAccessor
        // The longest wait among non-empty slots. Example: time 600 and progress 450 gives 150. A
        // slot already past its time clamps to 0, and so does an empty or missing campfire.
        return campfire.items.indices
            .filter { (slot == null || it == slot) && !campfire.items[it].isEmpty }
            .maxOfOrNull { accessor.vawGetCookingTime()[it] - accessor.vawGetCookingProgress()[it] }
            ?.coerceAtLeast(0) ?: 0
    }

    /** Takes everything out in one motion. Returned so the caller can decide where it goes. */
    fun takeAll(
        level: ServerLevel,
        pos: BlockPos,
        by: Entity,
    ): List<ItemStack> {
        val campfire = entity(level, pos) ?: return emptyList()
        val accessor = campfire as CampfireAccessor
        val taken =
            campfire.items.indices
                .filter { !campfire.items[it].isEmpty }
                .map { slot ->
                    val food = campfire.items[slot]
                    campfire.items[slot] = ItemStack.EMPTY
                    // Cleared so the next food placed in this slot starts cooking from zero.
                    accessor.vawGetCookingProgress()[slot] = 0
                    food
                }
        // Nothing is marked changed or sent to clients when the campfire was already empty.
        if (taken.isNotEmpty()) updated(level, pos, campfire.blockState, by)
        return taken
    }

    /**
     * Counts filled slots, not items in them.
     */
    fun pieces(
        level: ServerLevel,
        pos: BlockPos,
    ): Int = entity(level, pos)?.items?.count { !it.isEmpty } ?: 0

    /**
     * Indices of filled slots, in ascending order.
     */
    fun filledSlots(
        level: ServerLevel,
        pos: BlockPos,
    ): List<Int> = entity(level, pos)?.items?.let { items -> items.indices.filter { !items[it].isEmpty } } ?: emptyList()

    /** Puts [stack] on the campfire in [slot]. */
    fun place(
        level: ServerLevel,
        pos: BlockPos,
        slot: Int,
        stack: ItemStack,
        by: LivingEntity,
    ): Boolean {
        val campfire = entity(level, pos) ?: return false
        if (!campfire.items[slot].isEmpty) return false
        // Found before placeFood runs. Since [slot] was just seen empty, this is never -1.
        // Example: slots 0 and 2 empty, slot 2 asked for, so expected is 0.
        val expected = campfire.items.indexOfFirst { it.isEmpty }
        val placed = campfire.placeFood(level, by, stack)
        if (!placed) return false
        // placeFood fills the first empty slot; move it over into the one asked for.
        if (expected != slot) {
            val accessor = campfire as CampfireAccessor
            // Moves the stack, its cooking time and its progress together. Progress in the vacated
            // slot is reset, so the next food placed there starts from zero.
            campfire.items[slot] = campfire.items[expected]
            campfire.items[expected] = ItemStack.EMPTY
            accessor.vawGetCookingTime()[slot] = accessor.vawGetCookingTime()[expected]
            accessor.vawGetCookingProgress()[slot] = accessor.vawGetCookingProgress()[expected]
            accessor.vawGetCookingProgress()[expected] = 0
        }
        updated(level, pos, campfire.blockState, by)
        return true
    }

    /** The cooked form if this slot is done, otherwise null and leave it be. */
    fun takeIfDone(
        level: ServerLevel,
        pos: BlockPos,
        slot: Int,
        by: Entity,
    ): ItemStack? {
        val campfire = entity(level, pos) ?: return null
        val raw = campfire.items[slot]
        // An unlit campfire never gives anything up, however far cooking got.
        if (raw.isEmpty || !isLit(level, pos)) return null
        val accessor = campfire as CampfireAccessor
        // Counted as done a tick early, before the campfire would finish it on its own.
        if (accessor.vawGetCookingProgress()[slot] < accessor.vawGetCookingTime()[slot] - 1) return null
        // Anything with no campfire result comes back as an unchanged copy.
        val result = Foods.campfireResult(level, raw) ?: raw.copy()
        campfire.items[slot] = ItemStack.EMPTY
        accessor.vawGetCookingProgress()[slot] = 0
        updated(level, pos, campfire.blockState, by)
        return result
    }

    private fun updated(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
        by: Entity?,
    ) {
        // Marks the block entity changed so the new contents are saved.
        level.getBlockEntity(pos)?.setChanged()
        // Same state as old and new; this pushes the changed contents to clients without changing
        // the block.
        level.sendBlockUpdated(pos, state, state, 3)
        level.gameEvent(by, GameEvent.BLOCK_CHANGE, pos)
    }
}
