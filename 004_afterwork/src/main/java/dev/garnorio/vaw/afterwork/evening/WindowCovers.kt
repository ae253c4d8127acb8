package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.afterwork.config.AfterWorkConfig
import dev.garnorio.vaw.data.SchemaLoader
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.block.state.properties.BlockStateProperties

/**
 * Window covers around villagers' beds: shut at night, opened by day.
 *
 * [BlockSwitches] keeps track of which covers are shut and which are open, and turns one; this picks
 * the covers that stand near a villager's bed. Covers that need glass only count when glass stands
 * behind them.
 */
object WindowCovers {
    /**
     * A cover that is "on" is shut: isShut reads isOn, and turn passes shut as the new state.
     */
    private val switches = BlockSwitches("vaw/window_cover", "night", "day", true)
    /**
     * Only blocks the switches recognise are ever returned by the scans.
     */
    private val covers = Scans(switches::isSwitch)

    val SCHEMA: SchemaLoader<BlockSwitches.Entry> get() = switches.schema

    private val GLASS_BLOCKS = TagKey.create(Registries.BLOCK, Identifier.parse("c:glass_blocks"))
    private val GLASS_PANES = TagKey.create(Registries.BLOCK, Identifier.parse("c:glass_panes"))

    /**
     * Clears the scanned covers and the switch records together so neither keeps stale positions.
     */
    fun clear() = covers.clear().also { switches.clear() }

    /** Open covers near the villager's bed, nearest to the villager first. */
    fun toClose(level: ServerLevel, villager: Villager): List<BlockPos> =
        aboutBed(level, villager)
            .filter { switches.isOff(level, it) }
            .sortedBy { it.distSqr(villager.blockPosition()) }

    /** Shut covers near the villager's bed, nearest to the villager first. */
    fun toOpen(level: ServerLevel, villager: Villager): List<BlockPos> =
        aboutBed(level, villager)
            .filter { switches.isOn(level, it) }
            .sortedBy { it.distSqr(villager.blockPosition()) }

    fun isShut(level: ServerLevel, pos: BlockPos): Boolean = switches.isOn(level, pos)
    fun isOpen(level: ServerLevel, pos: BlockPos): Boolean = switches.isOff(level, pos)

    private fun aboutBed(level: ServerLevel, villager: Villager): List<BlockPos> {
        // A villager without a bed has no covers. Otherwise a cover counts if it is near either
        // returned position.
        val (bed, other) = Bedside.bedOf(level, villager) ?: return emptyList()
        val range = AfterWorkConfig.get(AfterWorkConfig.WINDOW_RANGE).toInt()
        // Example: a range of 4 scans 5 around the bed, then keeps covers within 4.5 of either
        // position.
        return covers.near(level, bed, range + 1).filter {
            (it.closerThan(bed, range + 0.5) || it.closerThan(other, range + 0.5)) && counts(level, it)
        }
    }

    /** Whether a cover counts; one marked as going on glass needs glass right behind it. */
    private fun counts(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        // A block that is no longer a known switch does not count.
        val s = switches.switchOf(state) ?: return false
        if (!s.onGlass) return true
        // Without a horizontal facing there is no "behind" to check, so a glass-bound cover is
        // refused.
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false
        // Behind is the side opposite the facing. Either full glass blocks or panes satisfy it.
        val behind = level.getBlockState(pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING).opposite))
        return behind.`is`(GLASS_BLOCKS) || behind.`is`(GLASS_PANES)
    }

    fun close(level: ServerLevel, pos: BlockPos, by: Entity): Boolean = turn(level, pos, by, shut = true)
    fun open(level: ServerLevel, pos: BlockPos, by: Entity): Boolean = turn(level, pos, by, shut = false)

    private fun turn(level: ServerLevel, pos: BlockPos, by: Entity, shut: Boolean): Boolean {
        // A cover already in the wanted state counts as done, with no reach check and no sound.
        if (if (shut) isShut(level, pos) else isOpen(level, pos)) return true
        // Out of reach reports failure and leaves the cover unchanged.
        if (!EveningLights.withinReach(by, pos)) return false
        // The pitch varies from 0.9 to just under 1.0 so repeated turns do not sound identical.
        level.playSound(null, pos, if (shut) SoundEvents.WOODEN_TRAPDOOR_CLOSE else SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.9f + level.random.nextFloat() * 0.1f)
        switches.set(level, pos, shut, by)
        return true
    }
}
