package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.data.SchemaLoader
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB

object EveningLights {

    private val switches = BlockSwitches("vaw/evening_light", "evening", "night")

    private val lights = Scans { isLight(it) }
    private val seatBlocks = Scans { it.`is`(Resting.SEAT_BLOCKS) }

    val SCHEMA: SchemaLoader<BlockSwitches.Entry> get() = switches.schema

    fun isLight(state: BlockState) = switches.isSwitch(state)

    fun isLit(level: ServerLevel, pos: BlockPos) = switches.isOn(level, pos)

    fun clear() {
        lights.clear()
        seatBlocks.clear()
        switches.clear()
    }

    fun villageLights(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        lights.near(level, around, range).filter { isVillages(level, it) }

    fun unlit(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        villageLights(level, around, range).filter { !isLit(level, it) && canLight(level.getBlockState(it)) }

    fun lit(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> =
        villageLights(level, around, range).filter { isLit(level, it) }

    /**
     * True if there is somewhere to rest near the light: a campfire, an eligible seat block, or an
     * eligible seat entity. The search range depends on whether the spot is open to the sky.
     */
    fun isVillages(level: ServerLevel, pos: BlockPos): Boolean {
        val range = range(level, pos)
        if (Campfires.near(level, pos, range).isNotEmpty()) return true

        if (seatBlocks.near(level, pos, range).any { Resting.eligible(level, it, Tables.seatBlockHeight(level, it)) })
            return true

        // The seat height is the entity's offset above its block position, so it can be
        // fractional.
        return level.getEntitiesOfClass(Entity::class.java, AABB(pos).inflate(range.toDouble())) { Resting.isSeat(it) }
            .any { Resting.eligible(level, it.blockPosition(), it.y - it.blockPosition().y) }
    }

    private fun range(level: ServerLevel, pos: BlockPos): Int {
        val surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.x, pos.z)
        // The heightmap gives the first free y above the top blocking column, so this allows the
        // light itself to be that top block and still count as outdoors.
        return if (surface <= pos.y + 1) AfterWorkConfig.get(AfterWorkConfig.OUTDOOR_LIGHT_RANGE)
               else AfterWorkConfig.get(AfterWorkConfig.INDOOR_LIGHT_RANGE)
    }

    /**
     * Blocks without a waterlogged property can always be lit; waterlogged ones never.
     */
    private fun canLight(state: BlockState) =
        !state.hasProperty(BlockStateProperties.WATERLOGGED) || !state.getValue(BlockStateProperties.WATERLOGGED)

    // How far a light can be reached: horizontal radius, and vertical limits above and below.
    const val REACH = 3.0
    private const val REACH_UP = 4.0
    private const val REACH_DOWN = 2.0
    const val BEDSIDE = 2

    fun withinReach(by: Entity, pos: BlockPos): Boolean {
        val dx = by.x - (pos.x + 0.5)
        val dz = by.z - (pos.z + 0.5)
        val up = pos.y - by.y
        // The vertical bounds are strict and measured from the entity's feet: at feet y 64, a
        // light at y 67 passes (up 3), but one at y 62 fails (up -2 is not above -2).
        return dx * dx + dz * dz <= REACH * REACH && up > -REACH_DOWN && up < REACH_UP
    }

    /**
     * A standable block within two blocks sideways of the light and up to three below it,
     * nearest to [by]; null if there is none.
     */
    fun standingSpot(level: ServerLevel, pos: BlockPos, by: Entity): BlockPos? {
        val candidates = ArrayList<BlockPos>()
        for (down in 0 downTo -3) {
            for (dx in -2..2) {
                for (dz in -2..2) {
                    // REACH_UP.toInt() is 4 here, so this keeps a disc of radius 2: offset (2, 0)
                    // gives 4 and is kept, (2, 1) gives 5 and is skipped.
                    if (dx * dx + dz * dz > REACH_UP.toInt()) continue
                    val at = pos.offset(dx, down, dz)
                    if (at != pos && Campfires.standable(level, at)) candidates.add(at)
                }
            }
        }
        // nearest to whoever is coming
        return candidates.minByOrNull { it.distToCenterSqr(by.position()) }
    }

    /** Flint and steel. Only if he is close enough to have held it. */
    fun light(level: ServerLevel, pos: BlockPos, by: Entity): Boolean {
        // Reach is checked before the lit state, so a light that is already lit still reports
        // false when the entity is out of reach.
        if (!withinReach(by, pos)) return false
        if (isLit(level, pos)) return true
        val state = level.getBlockState(pos)
        if (!canLight(state)) return false
        // Pitch falls between 0.8 and 1.2.
        level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS,
            1.0f, level.random.nextFloat() * 0.4f + 0.8f)
        switches.set(level, pos, true, by)
        return true
    }

    fun putOut(level: ServerLevel, pos: BlockPos, by: Entity): Boolean {
        // Putting out an unlit light succeeds even out of reach; the reach check only matters when
        // there is something to put out.
        if (!isLit(level, pos)) return true
        if (!withinReach(by, pos)) return false
        goOut(level, pos, by)
        return true
    }

    /** Puts the light out if it is lit, with the extinguish sound; no reach check. */
    fun goOut(level: ServerLevel, pos: BlockPos, by: Entity? = null) {
        if (!isLit(level, pos)) return
        level.playSound(null, pos, SoundEvents.CANDLE_EXTINGUISH, SoundSource.BLOCKS, 1.0f, 1.0f)
        switches.set(level, pos, false, by)
    }

    /** Lights it regardless of reach, if it is unlit and can be lit. */
    fun lightUp(level: ServerLevel, pos: BlockPos, by: Entity) {
        if (isLit(level, pos)) return
        if (!canLight(level.getBlockState(pos))) return
        level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS,
            1.0f, level.random.nextFloat() * 0.4f + 0.8f)
        switches.set(level, pos, true, by)
    }

    /** A bed's own lights -- a sconce flanking a headboard, a candle on a nightstand -- found around it. */
    fun bedside(level: ServerLevel, bed: BlockPos, other: BlockPos): List<BlockPos> {
        val min = BlockPos(minOf(bed.x, other.x) - 2, bed.y - 1, minOf(bed.z, other.z) - 2)
        val max = BlockPos(maxOf(bed.x, other.x) + 2, bed.y + 2, maxOf(bed.z, other.z) + 2)
        // betweenClosed reuses one mutable position, so each one is copied before it is kept. A
        // bed at (0,64,0) with its other half at (1,64,0) scans x -2..3, z -2..2, y 63..66: 120
        // positions.
        return BlockPos.betweenClosed(min, max).map { it.immutable() }.filter { isLight(level.getBlockState(it)) }
    }
}
