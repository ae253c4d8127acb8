package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.logic.beekeeper.Keeping
import dev.garnorio.vaw.world.Farming
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.Swinging

import net.minecraft.core.BlockPos
import net.minecraft.tags.BlockTags
import net.minecraft.tags.ItemTags
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.LevelEvent

/**
 * The beekeeper's flower work: picking flowers for bee food and growing new ones with bone meal.
 */
object Flowers {

    /**
     * Each target is wrapped so arrive can tell picking from growing by the arrival key.
     */
    private data class ToPick(val flower: BlockPos)
    private data class ToGrow(val plant: BlockPos)

    /** Bone meal taken from the shelf per growing round. */
    private const val BONE_MEAL_TAKEN = 4

    /** Bee food carried in the villager's pockets. */
    fun food(ctx: WorkContext): Int = Pockets.count(ctx.villager, ::isFood)

    fun isFood(stack: ItemStack): Boolean = stack.`is`(ItemTags.BEE_FOOD)

    /**
     * Fetch bee food when the pockets hold fewer than [wanted]: the nearest small flower is picked
     * while Keeping allows it, otherwise the nearest tall flower is bone-mealed.
     * Null when neither is possible.
     */
    fun gather(ctx: WorkContext, apiary: Apiary, wanted: Int): Task? {
        if (food(ctx) >= wanted) return null
        // When picking is allowed but there is no small flower, this falls through to bone-mealing
        // a tall flower.
        if (Keeping.mayPick(apiary.flowers, apiary.hives.size)) {
            apiary.smallFlowers.minByOrNull { it.distSqr(ctx.villager.blockPosition()) }?.let { flower ->
                return WorkService.walk(ctx, flower, Arrival.AddOn(ToPick(flower)))
            }
        }
        val tall = apiary.tallFlowers.minByOrNull { it.distSqr(ctx.villager.blockPosition()) } ?: return null
        return withBoneMeal(ctx) { WorkService.walk(ctx, tall, Arrival.AddOn(ToGrow(tall))) }
    }

    /** Bone-meal a random grass block when Keeping wants more flowers; null otherwise. */
    fun grow(ctx: WorkContext, apiary: Apiary): Task? {
        if (!Keeping.wantsFlowers(apiary.flowers, apiary.hives.size)) return null
        // random() throws on an empty collection, so an apiary with no grass gives null instead.
        val plant = apiary.grass.takeIf { it.isNotEmpty() }?.random() ?: return null
        return withBoneMeal(ctx) { WorkService.walk(ctx, plant, Arrival.AddOn(ToGrow(plant))) }
    }

    /** Particle count for the bone meal growth effect. */
    private const val GROWTH_PARTICLES = 15

    /** Handles this work's arrivals; false when the arrival isn't one of them. */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean = when (val key = (arrival as? Arrival.AddOn)?.key) {
        is ToPick -> { pick(ctx, key.flower); true }
        is ToGrow -> { feed(ctx, key.plant); true }
        else -> false
    }

    /**
     * Runs [then] once the villager carries bone meal, first walking to the station and taking some
     * from its shelf if needed. Null when none can be had.
     */
    private fun withBoneMeal(ctx: WorkContext, then: () -> Task?): Task? {
        if (Pockets.count(ctx.villager) { it.`is`(Items.BONE_MEAL) } > 0) return then()
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // A lone bone meal on the shelf does not count as available; only a stack of two or more
        // lets the villager go for it.
        if (shelf.items.none { it.`is`(Items.BONE_MEAL) && it.count > 1 }) return null
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
        ShelfAccess
            .take(ctx.level, ctx.shelf, BONE_MEAL_TAKEN, true) { it.`is`(Items.BONE_MEAL) }
            .forEach { Pockets.give(ctx.level, ctx.villager, it) }
        // The shelf take may still leave the pockets empty, so check again before running the
        // follow-up task.
        if (Pockets.count(ctx.villager) { it.`is`(Items.BONE_MEAL) } == 0) return null
        return then()
    }

    /** Pick one small flower within reach and pocket its drops. */
    private fun pick(ctx: WorkContext, flower: BlockPos) {
        val state = ctx.level.getBlockState(flower)
        // The flower may be gone or out of reach by the time the walk ends; then nothing happens.
        if (!state.`is`(BlockTags.SMALL_FLOWERS) || !WorkService.near(ctx.villager, flower, 3.0)) return
        // Drops are read from the state and block entity captured before the block is destroyed,
        // and destroyBlock is told not to drop, so they land only in the pockets.
        Block.getDrops(state, ctx.level, flower, ctx.level.getBlockEntity(flower))
            .also { ctx.level.destroyBlock(flower, false, ctx.villager) }
            .forEach { Pockets.give(ctx.level, ctx.villager, it) }
        Swinging.mainHand(ctx.villager)
        Apiary.changed(ctx.station) // the apiary's flowers changed
    }

    /** Bone-meal one plant within reach; the bone meal goes back to the pockets if nothing grew. */
    private fun feed(ctx: WorkContext, plant: BlockPos) {
        if (!WorkService.near(ctx.villager, plant, 3.0)) return
        // The bone meal leaves the pockets before use and is handed back below if nothing grew.
        val boneMeal = Pockets.takeOne(ctx.villager) { it.`is`(Items.BONE_MEAL) } ?: return
        val grew = Pockets.catching(ctx.level, ctx.villager, plant) { Farming.useBoneMeal(ctx.level, plant, boneMeal) }
        if (!grew) { Pockets.give(ctx.level, ctx.villager, boneMeal); return }
        ctx.level.levelEvent(LevelEvent.PARTICLES_AND_SOUND_PLANT_GROWTH, plant, GROWTH_PARTICLES)
        Swinging.mainHand(ctx.villager)
        Apiary.changed(ctx.station) // the apiary's flowers changed
    }
}
