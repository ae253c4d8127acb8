package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.logic.beekeeper.Keeping
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.Swinging
import net.minecraft.core.BlockPos
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks

/**
 * Clearing the grass around the yard, with the Beekeeper's own hands.
 */
object Lawn {

    /**
     * Returns null when Keeping.clearing picks NONE or the chosen grass list is empty; otherwise
     * starts a walk to one plant.
     */
    fun clear(ctx: WorkContext, apiary: Apiary): Task? {
        val tall = apiary.tallGrass.size
        val short = apiary.shortGrass.size
        val flowers = apiary.flowers
        val grass = apiary.grass.size
        val pots = apiary.hives.size
        val plenty = worksWithBoneMeal(ctx)
        val clearing = Keeping.clearing(tall, short, grass, flowers, pots, plenty)
        val plants = when (clearing) {
            Keeping.Clearing.TALL -> apiary.tallGrass
            Keeping.Clearing.SHORT -> apiary.shortGrass
            Keeping.Clearing.NONE -> return null
        }
        // The nearest plant by squared distance, so no square root is needed to compare.
        val plant = plants.minByOrNull { it.distSqr(ctx.villager.blockPosition()) } ?: return null
        // The ToClear payload is how arrive later tells this walk apart from other arrivals.
        return WorkService.walk(ctx, plant, Arrival.AddOn(ToClear(plant)))
    }

    /**
     * Returns true only for arrivals that carry a ToClear payload; any other arrival gets false.
     */
    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        val key = (arrival as? Arrival.AddOn)?.key
        if (key is ToClear) {
            clearAt(ctx, key.plant)
            return true
        }
        return false
    }

    /** Where the plant was, as the payload of the walk. */
    private data class ToClear(val plant: BlockPos)

    /** Whether bone meal is at hand: in his inventory or on the shelf. */
    private fun worksWithBoneMeal(ctx: WorkContext): Boolean =
        Pockets.count(ctx.villager) { it.`is`(Items.BONE_MEAL) } > 0 ||
            ShelfAccess.at(ctx.level, ctx.shelf)?.items?.any { it.`is`(Items.BONE_MEAL) } == true

    /** Breaks the plant if it is still a clearable plant standing on a grass block
     *  and he is within reach of it. */
    private fun clearAt(ctx: WorkContext, plant: BlockPos) {
        val level = ctx.level
        // Checked again on arrival because the block may have changed during the walk.
        if (!level.getBlockState(plant).`is`(Apiary.CLEARS) ||
            !level.getBlockState(plant.below()).`is`(Blocks.GRASS_BLOCK)) return
        // Does nothing unless he is within 3.0 blocks of the plant.
        if (!WorkService.near(ctx.villager, plant, 3.0)) return
        // The false means the plant leaves no drops.
        level.destroyBlock(plant, false, ctx.villager)
        Swinging.mainHand(ctx.villager)
        Apiary.changed(ctx.station)
    }
}
