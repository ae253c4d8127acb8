package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.more.logic.beekeeper.Keeping
import dev.garnorio.vaw.world.Swinging
import net.minecraft.world.entity.animal.bee.Bee
import java.util.UUID

/**
 * Feeds flowers to the apiary's bees so they breed while the hives still have room.
 */
internal object Breeding {

    /** How far round the hives a bee counts, and how close the villager must be to feed it. */
    private const val FEED_REACH = 4.0

    /** What the hive and its bees say about breeding, read in one pass. */
    class Herd(val spots: Int, val mayBreed: List<Bee>, val unpaired: List<Bee>)

    /** Free hive spots, the bees that may be fed, and the in-love bees while one is left without a mate. */
    fun herd(ctx: WorkContext, apiary: Apiary): Herd {
        val bees = apiary.bees(ctx.level)

        val inLove = bees.filter { it.isInLove }
        val spots = Keeping.emptySpots(apiary.hives.size, apiary.residents(ctx.level, bees), inLove.size)

        val mayBreed = bees.filter {
            !it.isBaby && it.canFallInLove() && apiary.box.inflate(FEED_REACH).contains(it.position())
        }

        /**
         * An odd count of in-love bees means one has no partner, so the list is kept only then; an
         * even count pairs off on its own.
         */
        return Herd(spots, mayBreed, if (inLove.size % 2 == 1) inLove else emptyList())
    }

    /**
     * The next bee to feed, or null.
     */
    fun feed(ctx: WorkContext, herd: Herd): Task? {
        if (!Keeping.feeds(herd.spots, Flowers.food(ctx), herd.mayBreed.size, herd.unpaired.size)) return null

        // Prefer the bees nearest a bee already waiting for a mate, else those nearest the villager.
        val mate = herd.unpaired.firstOrNull()
        val near = herd.mayBreed.sortedBy { it.distanceToSqr(mate ?: ctx.villager) }

        val bee = WorkService.nextAnimal(ctx, near) ?: return null
        // With no bee waiting, only start when a second bee can be fed as well.
        if (mate == null && WorkService.nextAnimal(ctx, near - bee) == null) return null

        return WorkService.follow(ctx, bee, Arrival.AddOn(ToBee(bee.uuid)))
    }

    fun arrive(ctx: WorkContext, arrival: Arrival): Boolean {
        // Returns false for arrivals of other kinds so they fall through to other handlers.
        val key = (arrival as? Arrival.AddOn)?.key as? ToBee ?: return false
        // The bee is looked up again by id and rechecked, since it may have died, grown or already
        // bred on the way. Every outcome from here returns true, ending the task.
        val bee = (ctx.level.getEntity(key.bee) as? Bee)?.takeIf { it.isAlive && !it.isBaby && it.canFallInLove() }
            ?: return true

        if (bee.distanceTo(ctx.villager) > FEED_REACH) return true
        // The flower is spent before the bee falls in love, so no flower means no love.
        if (Pockets.takeOne(ctx.villager, Flowers::isFood) == null) return true

        // A flower was used up: the bee falls in love.
        bee.setInLove(null)
        Swinging.mainHand(ctx.villager)
        return true
    }

    /** Arrival key naming the bee being fed. */
    private data class ToBee(val bee: UUID)
}
