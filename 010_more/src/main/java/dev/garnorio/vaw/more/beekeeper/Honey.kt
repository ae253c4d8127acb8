package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.Swinging

import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.level.block.BeehiveBlock
import net.minecraft.world.level.block.entity.BeehiveBlockEntity
import net.minecraft.world.level.gameevent.GameEvent

/**
 * The honey harvest. A full hive is emptied into a bottle if the
 * villager carries one, otherwise sheared for honeycomb; the nearest
 * full hive goes first.
 */
object Honey {

    /**
     * Takes shears from the shelf into the working hand when the hand
     * is empty and the shelf holds some.
     */
    fun takeShears(ctx: WorkContext): Task? {
        // An occupied working hand is never replaced with shears.
        if (!Tools.working(ctx.villager).isEmpty) return null
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        if (shelf.items.none { it.`is`(Items.SHEARS) }) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        val tool = ShelfAccess.take(ctx.level, ctx.shelf, 1, false, { it.`is`(Items.SHEARS) })
            .firstOrNull()
        if (tool != null) Tools.setWorking(ctx.villager, tool)
        return null
    }

    /**
     * Walk to the nearest full hive and harvest.
     */
    fun harvest(ctx: WorkContext, apiary: Apiary): Task? {
        val full = apiary.hives.filter { full(ctx.level, it) }
        if (full.isEmpty()) return null
        // stock bottles from the shelf if none are carried
        if (bottles(ctx) == 0 && shelfBottles(ctx) > 0) {
            if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
            // Takes up to one bottle per full hive. For example, 3 full hives and 10 shelf bottles
            // take 3.
            ShelfAccess.take(ctx.level, ctx.shelf, full.size, false, ::isBottle).forEach {
                Pockets.give(ctx.level, ctx.villager, it)
            }
        }
        // With neither a bottle nor shears there is no way to harvest, so no walk to the hive
        // starts.
        if (bottles(ctx) == 0 && !hasShears(ctx)) return null
        val hive = full.minBy { it.distSqr(ctx.villager.blockPosition()) }
        // A smoking task, when returned, runs before the walk to the hive.
        Smoke.before(ctx, hive)?.let { return it }
        return WorkService.walk(ctx, hive, Arrival.AddOn(ToHive(hive)))
    }

    /** Arrived at the hive: takes bottle first, otherwise shears. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        // False means this arrival belongs to another handler. True means it was handled, even
        // when nothing was harvested.
        val to = (arrival as? Arrival.AddOn)?.key as? ToHive ?: return false
        val hive = to.hive
        // Reach is 3.0 blocks from the hive.
        if (!full(ctx.level, hive) || !WorkService.near(ctx.villager, hive, 3.0)) {
            return true // no longer full or out of reach
        }
        // Bottling is tried first; because of the short-circuit the shears are used only when no
        // bottle could be taken, so a hive is never both bottled and sheared.
        val harvested = bottle(ctx, hive) || shear(ctx, hive)
        if (!harvested) return true // nothing to harvest with
        // Resetting the honey level stops this hive from counting as full again.
        val state = ctx.level.getBlockState(hive)
        (state.block as BeehiveBlock).releaseBeesAndResetHoneyLevel(
            ctx.level, state, hive, null, BeehiveBlockEntity.BeeReleaseStatus.BEE_RELEASED,
        )
        Swinging.mainHand(ctx.villager)
        ctx.villager.playWorkSound()
        return true
    }

    private data class ToHive(val hive: BlockPos)

    private fun bottle(ctx: WorkContext, hive: BlockPos): Boolean {
        /**
         * An empty bottle is used before a water bottle, so water is poured out only when no empty
         * bottle is carried.
         */
        if (Pockets.takeOne(ctx.villager) { it.`is`(Items.GLASS_BOTTLE) } == null) {
            if (Pockets.takeOne(ctx.villager, ::isWaterBottle) == null) return false
            // a water bottle is poured out before it gets filled
            ctx.level.playSound(
                null, ctx.villager.blockPosition(), SoundEvents.BOTTLE_EMPTY,
                SoundSource.NEUTRAL, 1f, 1f,
            )
        }
        ctx.level.playSound(null, hive, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1f, 1f)
        ctx.level.gameEvent(ctx.villager, GameEvent.FLUID_PICKUP, hive)
        Pockets.give(ctx.level, ctx.villager, ItemStack(Items.HONEY_BOTTLE))
        return true
    }

    private fun shear(ctx: WorkContext, hive: BlockPos): Boolean {
        val tool = Tools.working(ctx.villager)
        if (!tool.`is`(Items.SHEARS)) return false
        val state = ctx.level.getBlockState(hive)
        Pockets.catching(ctx.level, ctx.villager, hive) {
            BeehiveBlock.dropHoneycomb(ctx.level, tool, state, ctx.level.getBlockEntity(hive), null, hive)
        }
        ctx.level.playSound(null, hive, SoundEvents.BEEHIVE_SHEAR, SoundSource.BLOCKS, 1f, 1f)
        ctx.level.gameEvent(ctx.villager, GameEvent.SHEAR, hive)
        // wear a copy of the shears and put it back in the hand
        val damaged = tool.copy()
        damaged.hurtAndBreak(1, ctx.level, null) {}
        Tools.setWorking(ctx.villager, damaged)
        return true
    }

    fun full(level: ServerLevel, hive: BlockPos): Boolean {
        val state = level.getBlockState(hive)
        // Honey level 5 or more counts as full. A block that is no longer a beehive is never full.
        return state.block is BeehiveBlock && state.getValue(BeehiveBlock.HONEY_LEVEL) as Int >= 5
    }

    /** Takeable bottle: an empty one, or a water bottle to refill. */
    fun isBottle(stack: ItemStack): Boolean =
        stack.`is`(Items.GLASS_BOTTLE) || isWaterBottle(stack)

    fun isWaterBottle(stack: ItemStack): Boolean =
        stack.`is`(Items.POTION)
            && stack.get(DataComponents.POTION_CONTENTS)?.`is`(Potions.WATER) == true

    private fun bottles(ctx: WorkContext): Int = Pockets.count(ctx.villager, ::isBottle)

    private fun shelfBottles(ctx: WorkContext): Int {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return 0
        return shelf.items.filter(::isBottle).sumOf { it.count }
    }

    private fun hasShears(ctx: WorkContext): Boolean =
        Tools.working(ctx.villager).`is`(Items.SHEARS)
}
