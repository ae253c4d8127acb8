package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.fishing.Catch
import dev.garnorio.vaw.logic.fishing.CatchKind
import dev.garnorio.vaw.logic.process.ToolStep
import dev.garnorio.vaw.logic.process.ToolSupply
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.Mth
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.level.storage.loot.BuiltInLootTables
import net.minecraft.world.level.storage.loot.LootParams
import net.minecraft.world.level.storage.loot.LootTable
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets
import net.minecraft.world.level.storage.loot.parameters.LootContextParams
import net.minecraft.world.phys.Vec3

/**
 * The fisherman. He works with a fishing rod of his own, taken from or crafted at his
 * shelf, and rolls vanilla's fishing loot tables without a bobber (luck and Lure applied).
 * He also handles the water bottles, through [WaterBottles].
 */
object Fisherman : Job {

    override fun needsWater(): Boolean = true

    private val ROD = ItemRef("minecraft:fishing_rod", false)

    override fun tools(): List<ItemRef> = listOf(ROD)

    /** The fisherman keeps the glass bottles his water goes into. */
    override fun reserves(ctx: WorkContext, stack: ItemStack): Boolean =
        WaterBottles.keepsGlass(ctx, stack) || super.reserves(ctx, stack)

    /** Water bottles decide what the fisherman takes from the pantry first. */
    override fun pantryFirst(ctx: WorkContext, stack: ItemStack): Boolean =
        WaterBottles.pantryFirst(ctx, stack)

    /** Food is kept all day. */
    override fun keepsDinnerAllDay(stack: ItemStack): Boolean =
        WorkService.isFood(stack)

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        WaterBottles.arrive(ctx, arrival)
    }

    override fun decide(ctx: WorkContext): Task? {
        // Without a working rod, getting one comes before water work and fishing.
        if (Tools.working(ctx.villager).isEmpty) return supplyRod(ctx)

        // Water work comes before fishing.
        val spot = WorkService.fishingSpot(ctx.level, ctx.station, ctx.worker, ctx.now) ?: return null
        // The water work needs a fishing spot, so with no spot there is no water work either.
        WaterBottles.decide(ctx, spot)?.let { return it }
        // Spent bottles go back before the line goes out.
        WaterBottles.putBack(ctx)?.let { return it }

        // No room for a catch: no fishing.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null
        // Fishing starts only within 1.5 blocks of the spot's stand position.
        if (!WorkService.near(ctx.villager, spot.stand, 1.5)) {
            return WorkService.walk(ctx, spot.stand, Arrival.Fishing(spot))
        }
        // The task carries the absolute tick of the bite.
        return Task.Fish(spot, ctx.now + catchDelay(ctx))
    }

    /**
     * Gets the fisherman a rod: takes a spare one from his shelf, or crafts one from what
     * the shelf holds.
     */
    private fun supplyRod(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        // Only plan a craft when the shelf has no rod to take.
        val haveSpare = shelf.items.any { it.`is`(Items.FISHING_ROD) }
        // When a spare rod is on the shelf, no craft is planned and nothing is set aside for one.
        val plan = if (haveSpare) null else Crafting.plan(ctx.level, Items.FISHING_ROD, shelf.items.toList())
        // The third argument tells ToolSupply whether a craft plan exists.
        return when (ToolSupply.next(false, haveSpare, plan != null)) {
            ToolStep.TAKE_FROM_SHELF -> {
                // Taking from the shelf is only done while standing at the station.
                if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
                ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(Items.FISHING_ROD) }.firstOrNull()
                    ?.let { Tools.setWorking(ctx.villager, it) }
                // Taking the rod ends this decision. The next call sees the working rod and moves
                // on to water and fishing.
                null
            }
            ToolStep.MAKE -> WorkService.make(ctx, plan!!.result, true) {
                Crafting.consume(ctx.level, ctx.shelf, plan)
            }
            ToolStep.KEEP, ToolStep.NONE -> null
        }
    }

    /** Swings the rod and plays the throw sound. */
    fun cast(ctx: WorkContext) {
        val villager = ctx.villager
        Tools.swing(villager)
        ctx.level.playSound(
            null, villager.x, villager.y, villager.z,
            SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 0.5f,
            0.4f / (villager.random.nextFloat() * 0.4f + 0.8f),
        )
    }

    /**
     * How long until a bite, in ticks: 100–600 plus 20–80, less the rod's fishing time
     * reduction (times 20), never under 20.
     */
    fun catchDelay(ctx: WorkContext): Long {
        // With a test catch set, the bite comes after a fixed wait.
        if (WorkService.catchForTesting != null) return BITE_FOR_TESTING
        val random = ctx.villager.random
        val lure = (
            EnchantmentHelper.getFishingTimeReduction(
                ctx.level, Tools.working(ctx.villager), ctx.villager,
            ) * 20
        ).toInt()
        // Both Mth.nextInt bounds are inclusive, so the raw wait is 120–680 ticks. For example,
        // rolls of 300 and 50 with a time reduction of 5 give 350 - 100 = 250.
        val raw = Mth.nextInt(random, 100, 600) + Mth.nextInt(random, 20, 80) - lure
        // A high reduction can push the result below zero, so the wait is floored at one second.
        return raw.coerceAtLeast(20).toLong()
    }

    /**
     * The bite: one roll of vanilla's fishing loot, the catch put into the villager's
     * inventory (overflow dropped), and one point of damage to the rod
     * ([ItemStack.hurtAndBreak]). Returns what was caught.
     */
    fun reelIn(ctx: WorkContext, spot: FishingSpot): List<ItemStack> {
        val villager = ctx.villager
        // Work on a copy and write it back with setWorking below, so the damage taken by
        // hurtAndBreak, or the emptied stack when the rod breaks, lands in the working slot.
        val rod = Tools.working(villager).copy()
        // Checked again at the bite, because the rod or the inventory may have changed since the
        // task was set.
        if (rod.isEmpty || !WorkService.hasFreeSlot(villager)) return emptyList() // no rod or no room: no catch

        val loot = LootParams.Builder(ctx.level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(spot.water))
            .withParameter(LootContextParams.TOOL, rod)
            .withLuck(EnchantmentHelper.getFishingLuckBonus(ctx.level, rod, villager))
            .create(LootContextParamSets.FISHING)
        // A test catch replaces the loot table roll.
        val seen = WorkService.catchForTesting?.let { listOf(it()) }
            ?: catchTable(ctx).getRandomItems(loot)
        // Copies for the caller, since the originals go into the inventory.
        val caught = seen.filterNot { it.isEmpty }.map { it.copy() }

        // The originals go in, not the copies in caught, so whatever addItem does to these stacks
        // leaves the returned list unchanged. Whatever doesn't fit is dropped at the villager.
        for (fish in seen) {
            val overflow = villager.inventory.addItem(fish)
            if (!overflow.isEmpty) villager.spawnAtLocation(ctx.level, overflow)
        }

        ctx.level.sendParticles(
            ParticleTypes.SPLASH, spot.water.x + 0.5, spot.water.y + 1.0, spot.water.z + 0.5,
            8, 0.2, 0.0, 0.2, 0.0,
        )
        ctx.level.playSound(null, spot.water, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.6f, 1.0f)
        ctx.level.playSound(null, spot.water, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.6f, 1.0f)

        // Reeling in swings the rod and costs it one durability.
        Tools.swing(villager)
        // With no player given, nothing is credited to anyone. A rod at its last point is emptied.
        rod.hurtAndBreak(1, ctx.level, null) {}

        Tools.setWorking(villager, rod) // broken = gone
        // An empty roll does not earn the advancement.
        if (caught.isNotEmpty()) VillageAdvancements.award(ctx.level, VillageAdvancement.GONE_FISHING, villager)
        return caught
    }

    /**
     * Picks the junk or the fish table by the configured junk chance, falling back to the
     * whole fishing table when that one is empty.
     */
    private fun catchTable(ctx: WorkContext): LootTable {
        val tables = ctx.level.server.reloadableRegistries()
        // The configured junk chance is weighed against a fresh roll in the range 0 to 1.
        val id = Catch.kind(
            CoreConfig.get(CoreConfig.FISHING_JUNK_CHANCE).toDouble(),
            ctx.villager.random.nextDouble(),
        ).let {
            if (it == CatchKind.JUNK) BuiltInLootTables.FISHING_JUNK else BuiltInLootTables.FISHING_FISH
        }
        // getLootTable gives LootTable.EMPTY for an id it can't resolve, so fall back to the
        // combined fishing table.
        return tables.getLootTable(id).takeIf { it != LootTable.EMPTY }
            ?: tables.getLootTable(BuiltInLootTables.FISHING)
    }

    /** The wait before a bite, in ticks, while a test catch is set. */
    const val BITE_FOR_TESTING = 20L

    override fun holds(stack: ItemStack): Boolean = super.holds(stack)
    override fun endShift(ctx: WorkContext) = super.endShift(ctx)
    override fun unstowsAtShiftStart(): Boolean = super.unstowsAtShiftStart()
    override fun stowsAtShiftEnd(): Boolean = super.stowsAtShiftEnd()
    override fun offShift(ctx: WorkContext): Task? = super.offShift(ctx)

    override fun freeSlotsNeeded(ctx: WorkContext): Int = super.freeSlotsNeeded(ctx)
    override fun neverStores(ctx: WorkContext, stack: ItemStack): Boolean = super.neverStores(ctx, stack)
    override fun keeps(ctx: WorkContext, item: Item): Int = super.keeps(ctx, item)
    override fun keepsFromOrders(ctx: WorkContext, item: Item): Int = super.keepsFromOrders(ctx, item)

    override fun carriedTools(villager: Villager): List<ItemStack> = super.carriedTools(villager)

    override fun wants(villager: Villager, level: ServerLevel): ItemRef? = super.wants(villager, level)

    override fun pantryTripWaits(ctx: WorkContext, stack: ItemStack): Boolean =
        super.pantryTripWaits(ctx, stack)

    override fun storageShare(ctx: WorkContext, stack: ItemStack): Int? = super.storageShare(ctx, stack)

    override fun pantryLoad(stack: ItemStack): Int? = super.pantryLoad(stack)
}
