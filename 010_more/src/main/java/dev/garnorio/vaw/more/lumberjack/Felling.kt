package dev.garnorio.vaw.more.lumberjack

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.world.Swinging
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LevelEvent
import net.minecraft.world.level.gameevent.GameEvent

/**
 * The whole logic of chopping a tree: organise work, walk to it, and fell it when there.
 */
internal object Felling {

    /** Empty inventory slots needed before going to fell a tree. */
    const val FREE_SLOTS = 3
    /** Standing this close to the trunk counts as arrived. */
    const val REACH = 4.5
    /** Level event that shows block-break particles. */
    private const val BREAK_EVENT = LevelEvent.PARTICLES_DESTROY_BLOCK

    fun decide(ctx: WorkContext, grove: Grove): Task? {
        if (!Tools.working(ctx.villager).`is`(ItemTags.AXES)) return null
        val tree = next(ctx, grove) ?: return null
        return WorkService.walk(ctx, tree, Arrival.AddOn(ToTree(tree), REACH))
    }

    /** The first tree that isn't skipped, once this lumberjack has room to fell it. */
    fun next(ctx: WorkContext, grove: Grove): BlockPos? {
        val free = ctx.villager.inventory.items.count { it.isEmpty }
        if (free < FREE_SLOTS) return null
        return grove.trees.firstOrNull { !WorkService.skipped(ctx, it) }
    }

    /** Walk done: if still in reach with an axe, bring the tree down. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        // False means this arrival is not a tree walk; every other outcome returns true, even when
        // nothing is felled.
        val tree = (arrival as? Arrival.AddOn)?.key as? ToTree ?: return false
        if (!WorkService.near(ctx.villager, tree.base, REACH)) return true
        val axe = Tools.working(ctx.villager)
        // The axe is checked again, because the working tool is read anew on arrival.
        if (!axe.`is`(ItemTags.AXES)) return true
        // Null means no tree stands at the base any more.
        val logs = Grove.logs(ctx.level, tree.base) ?: return true
        fell(ctx.level, ctx.villager, tree.base, logs, axe)
        Grove.changed(ctx.station)
        return true
    }

    /** "Walking to a tree" as an arrival add-on key. */
    private data class ToTree(val base: BlockPos)

    private fun fell(level: ServerLevel, villager: Villager, base: BlockPos, logs: Set<BlockPos>, axe: ItemStack) {
        /**
         * Leaves are looked up while the logs still stand, before any block is broken.
         */
        val leaves = Grove.leaves(level, logs)
        Swinging.mainHand(villager)
        for (pos in logs) take(level, villager, pos, axe, trill = true)
        for (pos in leaves) take(level, villager, pos, axe, trill = false)
        level.playSound(null, base, SoundEvents.WOOD_FALL, SoundSource.BLOCKS, 2f, 0.6f)
        level.playSound(null, base, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.5f, 0.8f)
        level.gameEvent(villager, GameEvent.BLOCK_DESTROY, base)
        /**
         * The damaged copy replaces the working tool, and the on-break callback does nothing.
         */
        val worn = axe.copy()
        /**
         * Wear is one point per log, so a six-log tree costs six; leaves cost nothing.
         */
        worn.hurtAndBreak(logs.size, level, null) {}
        Tools.setWorking(villager, worn)
        villager.playWorkSound()
    }

    /** Breaks one block and gives its drops to the villager, dropping what doesn't fit. */
    private fun take(level: ServerLevel, villager: Villager, pos: BlockPos, axe: ItemStack, trill: Boolean) {
        val state = level.getBlockState(pos)
        if (state.isAir) return
        // Drops must be read before the block is set to air, because they depend on its state and
        // block entity.
        val drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), villager, axe)
        // Only logs show break particles.
        if (trill) level.levelEvent(BREAK_EVENT, pos, Block.getId(state))
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
        for (drop in drops) {
            val left = villager.inventory.addItem(drop)
            if (!left.isEmpty) villager.spawnAtLocation(level, left)
        }
    }

}
