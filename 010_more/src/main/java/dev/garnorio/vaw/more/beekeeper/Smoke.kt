package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.JobPlan
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.world.Campfires
import dev.garnorio.vaw.world.Swinging
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.LevelEvent
import net.minecraft.world.level.gameevent.GameEvent

/**
 * Smoke. The keeper lights the campfire beneath a hive before working it and puts lit campfires
 * under the apiary's hives out afterwards.
 */
object Smoke {

    private const val REACH = 5

    /** How long a freshly lit campfire is left to smoke before work on the hive goes on. */
    private const val SETTLE_TICKS = 60L

    /** Level event for the extinguish sound. */
    private const val EXTINGUISH = LevelEvent.SOUND_EXTINGUISH_FIRE

    /** How close the keeper must stand to the campfire. */
    private const val STAND_CLOSE = 3.0

    /**
     * The campfire beneath a hive: searched up to [REACH] blocks down; the first solid block met
     * ends the search, with only the block right below it still checked.
     */
    fun under(level: ServerLevel, hive: BlockPos): BlockPos? {
        // Blocks with no collision shape are passed through. For a hive at y 70, levels 69 down to
        // 65 are checked.
        for (down in 1..REACH) {
            val spot = hive.below(down)
            val state = level.getBlockState(spot)
            // The tag check must come before the solidity test, since a campfire has a collision
            // shape and would otherwise end the search as a solid block.
            if (state.`is`(BlockTags.CAMPFIRES)) return spot.immutable()
            // a solid block: a campfire can only sit directly under it
            if (!state.getCollisionShape(level, spot).isEmpty) {
                // This can look one block past REACH: a solid block at down = 5 means the campfire
                // is checked at down = 6.
                val below = spot.below()
                val fire = below.takeIf { level.getBlockState(it).`is`(BlockTags.CAMPFIRES) }
                return fire?.immutable()
            }
        }
        return null
    }

    private data class ToCampfire(val campfire: BlockPos, val light: Boolean)

    /** Plan kept while a campfire the keeper lit is smoking, with the time it was lit. */
    private data class Smoking(val campfire: BlockPos, val litAt: Long) : JobPlan

    private fun lit(level: ServerLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return state.`is`(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)
    }

    /**
     * Before work: walk over and light the campfire under the hive if it can be lit, or wait
     * until a campfire lit by this keeper has smoked for [SETTLE_TICKS].
     */
    fun before(ctx: WorkContext, hive: BlockPos): Task? {
        val fire = Smoke.under(ctx.level, hive) ?: return null
        if (CampfireBlock.canLight(ctx.level.getBlockState(fire)))
            return WorkService.walk(ctx, fire, Arrival.AddOn(ToCampfire(fire, light = true)))
        // lit by us and not yet settled: wait it out
        val smoking = ctx.plan as? Smoking
        // Waits only for a campfire this keeper lit, as the plan records. Lit at tick 1000, it
        // waits until tick 1060.
        if (smoking != null && smoking.campfire == fire && ctx.now < smoking.litAt + SETTLE_TICKS)
            return WorkService.waitAt(ctx, fire, smoking.litAt + SETTLE_TICKS)
        return null
    }

    /**
     * After work: walk to the first lit campfire under the apiary's hives and put it out. Hives
     * that are full are skipped unless [all] is set.
     */
    fun putOut(ctx: WorkContext, apiary: Apiary, all: Boolean = false): Task? {
        // Only the first lit campfire is returned, so each call puts out at most one.
        val fire = apiary.hives
            .filter { all || !Honey.full(ctx.level, it) }
            .mapNotNull { Smoke.under(ctx.level, it) }
            .firstOrNull { lit(ctx.level, it) } ?: return null
        return WorkService.walk(ctx, fire, Arrival.AddOn(ToCampfire(fire, light = false)))
    }

    /**
     * Arrival at a campfire: light it or put it out. Returns false for arrivals that are not
     * ours.
     */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        val job = (arrival as? Arrival.AddOn)?.key as? ToCampfire ?: return false
        val (fire, light) = job
        // Returns true even when too far away, so the arrival counts as handled with nothing
        // changed.
        if (!WorkService.near(ctx.villager, fire, STAND_CLOSE)) return true
        val state = ctx.level.getBlockState(fire)
        if (light) {
            // already lit or not lightable any more
            if (!CampfireBlock.canLight(state)) return true
            ctx.level.playSound(
                null, fire, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS,
                1.0f, ctx.level.random.nextFloat() * 0.4f + 0.8f)
            ctx.level.setBlock(fire, state.setValue(CampfireBlock.LIT, true), Block.UPDATE_ALL_IMMEDIATE)
            // Records the light time that before() reads to hold work until the campfire has
            // settled.
            ctx.plan = Smoking(fire, ctx.now)
        } else {
            // gone out on the walk over, or never alight: nothing to do
            if (!lit(ctx.level, fire)) return true
            ctx.level.levelEvent(null, EXTINGUISH, fire, 0)
            // Receives the state read before the change, which is still lit.
            Campfires.douse(ctx.villager, ctx.level, fire, state)
            ctx.level.setBlock(fire, state.setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL_IMMEDIATE)
            // drop the plan if it was for this campfire
            if ((ctx.plan as? Smoking)?.campfire == fire) ctx.plan = null
        }
        // Runs for both lighting and putting out, but only once the block has changed.
        ctx.level.gameEvent(ctx.villager, GameEvent.BLOCK_CHANGE, fire)
        Swinging.mainHand(ctx.villager)
        return true
    }
}
