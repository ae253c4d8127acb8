package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.api.VawApi
import dev.garnorio.vaw.attach.Cargo
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.requirement.ItemRef

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * How one profession works its shift
 */
@AddOnApi
interface Job {

    /**
     * The next task for the villager this shift, or null for none
     */
    fun decide(ctx: WorkContext): Task?

    /**
     * Whether this job holds on to [stack]; none by default
     */
    fun holds(stack: ItemStack): Boolean = false

    /**
     * Called when the shift ends; does nothing by default
     */
    fun endShift(ctx: WorkContext) {}

    /**
     * Whether stowed items are taken out at shift start
     */
    fun unstowsAtShiftStart(): Boolean = true

    /**
     * Whether items are stowed at shift end
     */
    fun stowsAtShiftEnd(): Boolean = true

    /**
     * A task to do outside the shift, or null to rest
     */
    fun offShift(ctx: WorkContext): Task? = null

    /**
     * How many free inventory slots the job needs; one by default
     */
    fun freeSlotsNeeded(ctx: WorkContext): Int = 1

    /**
     * Whether this job never stores [stack]
     */
    fun neverStores(ctx: WorkContext, stack: ItemStack): Boolean = false

    /**
     * Whether this job needs water
     */
    fun needsWater(): Boolean = false

    /**
     * Whether the villager keeps [stack] back: only when it carries none of that item yet,
     * decided by [VawApi.reserveProvider] or else by the [VawTags.VILLAGER_RESERVE] tag
     */
    fun reserves(ctx: WorkContext, stack: ItemStack): Boolean =
        Cargo.count(ctx.villager, stack.item) == 0 &&
            (VawApi.reserveProvider?.reserves(ctx.villager, stack)
                ?: stack.`is`(VawTags.VILLAGER_RESERVE))

    /**
     * How many of [item] this villager keeps to work with
     */
    fun keeps(ctx: WorkContext, item: Item): Int = 0

    /**
     * How many of [item] the villager keeps for its orders; the same as [keeps] by default
     */
    fun keepsFromOrders(ctx: WorkContext, item: Item): Int = keeps(ctx, item)

    /**
     * The tools the villager carries for this job
     */
    fun carriedTools(villager: Villager): List<ItemStack> = emptyList()

    /**
     * The tools this job works with
     */
    fun tools(): List<ItemRef> = emptyList()

    /**
     * An item the villager wants, or null
     */
    fun wants(villager: Villager, level: ServerLevel): ItemRef? = null

    /**
     * Called when the villager reaches [arrival]; does nothing by default
     */
    fun arrive(ctx: WorkContext, arrival: Arrival) {}

    /**
     * Whether [stack] goes to the pantry before storage
     */
    fun pantryFirst(ctx: WorkContext, stack: ItemStack): Boolean = false

    /**
     * Whether the villager keeps [stack] as dinner all day
     */
    fun keepsDinnerAllDay(stack: ItemStack): Boolean = false

    /**
     * Whether a pantry trip for [stack] waits
     */
    fun pantryTripWaits(ctx: WorkContext, stack: ItemStack): Boolean = false

    /**
     * The share of [stack] to put into storage, or null for the default
     */
    fun storageShare(ctx: WorkContext, stack: ItemStack): Int? = null

    /**
     * How much of [stack] to load into the pantry, or null for the default
     */
    fun pantryLoad(stack: ItemStack): Int? = null
}
