/*
 * Picks the beekeeper's next task by asking each duty helper in a fixed order and returning the
 * first non-null task, so an earlier duty always pre-empts later ones. Arrivals go to the first
 * helper that claims them, and breeding takes whatever none claims. Off shift only smoke is
 * handled, and the job holds on to its bottles, bone meal, flower food and hat.
 */
package dev.garnorio.vaw.more.beekeeper

import dev.garnorio.vaw.brain.Arrival
import dev.garnorio.vaw.brain.Job
import dev.garnorio.vaw.brain.Task
import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.more.logic.beekeeper.Keeping
import net.minecraft.world.item.ItemStack

/** The full beekeeping rounds, in priority order. */
object BeekeeperJob : Job {

    override fun decide(ctx: WorkContext): Task? {
        // Shears come off first.
        Honey.takeShears(ctx)?.let { return it }

        // One Apiary snapshot is built per decision and shared by harvesting, smoke, breeding,
        // flowers and lawn.
        val site = Apiary.of(ctx.level, ctx.station, ctx.now)
        // Rounds come before anything aesthetic.
        Honey.harvest(ctx, site)?.let { return it }

        Smoke.putOut(ctx, site)?.let { return it }

        val herd = Breeding.herd(ctx, site)
        Breeding.feed(ctx, herd)?.let { return it }

        // Gather flowers only when there is room and enough bees to pair.
        if (herd.spots > 0 && herd.mayBreed.size >= Keeping.foodWanted(herd.unpaired.size)) {
            Flowers.gather(ctx, site, Keeping.foodWanted(herd.unpaired.size))?.let { return it }
        }

        // Aesthetics last.
        Lawn.clear(ctx, site)?.let { return it }
        return Flowers.grow(ctx, site)
    }

    /**
     * The when stops at the first helper returning true, so reordering these lines changes which
     * helper handles a shared arrival.
     */
    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        when {
            Honey.arrive(ctx, arrival) -> Unit
            Smoke.arrive(ctx, arrival) -> Unit
            Flowers.arrive(ctx, arrival) -> Unit
            Lawn.arrive(ctx, arrival) -> Unit
            else -> Breeding.arrive(ctx, arrival)
        }
    }

    /**
     * Builds its own Apiary here, since no snapshot from decide is available.
     */
    override fun offShift(ctx: WorkContext): Task? =
        Smoke.putOut(ctx, Apiary.of(ctx.level, ctx.station, ctx.now), true)

    override fun tools(): List<ItemRef> = listOf(ItemRef("minecraft:shears", false))

    override fun reserves(ctx: WorkContext, stack: ItemStack): Boolean =
        Honey.isBottle(stack) || stack.`is`(net.minecraft.world.item.Items.BONE_MEAL) ||
            Flowers.isFood(stack) || stack.`is`(BeekeeperHat.ITEM) || super.reserves(ctx, stack)

    /**
     * The hat is both reserved and kept out of storage, so it stays with the villager.
     */
    override fun neverStores(ctx: WorkContext, stack: ItemStack): Boolean =
        stack.`is`(BeekeeperHat.ITEM)
}
