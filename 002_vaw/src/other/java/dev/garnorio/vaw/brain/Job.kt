package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.requirement.ItemRef
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/** The work logic of a villager occupation. */
interface Job {
    /** Whether a villager in this occupation holds on to [stack]. */
    fun holds(stack: ItemStack): Boolean = false

    /** Whether this job produces [item] itself. Default: no. */
    fun makesMore(ctx: WorkContext, item: Item): Boolean = false

    /** Picks the next task, or null for none. */
    fun decide(ctx: WorkContext): Task?

    /** Hook at the end of a shift. Default: nothing. */
    fun endShift(ctx: WorkContext) {}

    /**
     * Default: this job does not need water.
     */
    fun needsWater(): Boolean = false

    /**
     * Reserved when the villager carries none of the item yet and the
     * reserve provider, or else the reserve tag, says so.
     */
    fun reserves(ctx: WorkContext, stack: ItemStack): Boolean =
        Cargo.count(ctx.villager, stack.item) == 0 &&
            (VawApi.reserveProvider?.reserves(ctx.villager, stack)
                ?: stack.`is`(VawTags.VILLAGER_RESERVE))


    /**
     * How many of this item to keep. Default: 0.
     */
    fun keeps(ctx: WorkContext, item: Item): Int = 0

    /**
     * Default: no carried tools.
     */
    fun carriedTools(villager: Villager): List<ItemStack> = emptyList()

    /** The tools this occupation needs. */
    fun tools(): List<ItemRef> = emptyList()

    /** Hook on arrival. Default: nothing. */
    fun arrive(ctx: WorkContext, arrival: Arrival) {}
}
