/*
 * Runs a villager's fishing work. decide picks the next step on each call: get a rod when none is
 * held, by taking one from the shelf or crafting one, then find a fishing spot, walk to its stand
 * point, and start a timed Task.Fish. reelIn handles the bite: it rolls a vanilla fishing loot
 * table chosen by catchTable, adds the catch to the inventory, plays the splash effects, and
 * writes a damaged copy of the rod back. The rod's enchantments shorten the wait in catchDelay and
 * raise the luck of the loot roll.
 */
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
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.Mth
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.level.storage.loot.BuiltInLootTables
import net.minecraft.world.level.storage.loot.LootParams
import net.minecraft.world.level.storage.loot.LootTable
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets
import net.minecraft.world.level.storage.loot.parameters.LootContextParams
import net.minecraft.world.phys.Vec3

/**
 * Fisherman. Roaming work: find water, walk to it, cast, wait.
 *
 * Requires water. The wait for the bite is its own timed [Task.Fish]; the rod
 * is an acquirable tool, and the catch is a roll of the vanilla fishing tables
 * against the rod that lands in the villager's inventory.
 */
object Fisherman : Job {

    private val ROD = ItemRef("minecraft:fishing_rod", false)

    override fun needsWater(): Boolean = true

    override fun tools(): List<ItemRef> = listOf(ROD)

    override fun decide(ctx: WorkContext): Task? {
        // With an empty working-tool slot, the whole turn goes to getting a rod, and no spot is
        // looked up.
        if (Tools.working(ctx.villager).isEmpty) return supplyRod(ctx)

        val spot = WorkService.fishingSpot(ctx.level, ctx.station, ctx.worker, ctx.now) ?: return null

        // A full inventory stops work before any walking, because reelIn would return early with
        // nothing caught.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null

        // Being within 1.5 blocks of the stand point counts as arrived; otherwise the walk carries
        // the spot, so arrival knows where to fish.
        if (!WorkService.near(ctx.villager, spot.stand, 1.5)) {
            return WorkService.walk(ctx, spot.stand, Arrival.Fishing(spot))
        }
        // The bite time is an absolute tick, the current tick plus the delay.
        return Task.Fish(spot, ctx.now + catchDelay(ctx))
    }

    private fun supplyRod(ctx: WorkContext): Task? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null

        val onHand = shelf.items.any { it.`is`(Items.FISHING_ROD) }
        // A crafting plan is only built when the shelf has no rod, and a non-null plan tells
        // ToolSupply that making one is possible.
        val made = if (onHand) null else Crafting.plan(ctx.level, Items.FISHING_ROD, shelf.items.toList())
        return when (ToolSupply.next(false, onHand, made != null)) {
            ToolStep.TAKE_FROM_SHELF -> {
                // Taking a rod needs the villager at the station. After the take the result is
                // null, so the next decide call sees the rod and moves on to fishing.
                if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
                ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(Items.FISHING_ROD) }.firstOrNull()
                    ?.let { Tools.setWorking(ctx.villager, it) }
                null
            }
            ToolStep.MAKE -> WorkService.make(ctx, made!!.result, true) { Crafting.consume(ctx.level, ctx.shelf, made) }
            ToolStep.KEEP, ToolStep.NONE -> null
        }
    }

    /** Ticks until the bite: a random wait, shortened by the rod's lure, never below 20. */
    fun catchDelay(ctx: WorkContext): Long {
        val random = ctx.villager.random
        // The lure reduction is scaled by 20 and truncated. With a reduction of 5, luck is 100,
        // and rolls of 150 and 30 give 80 ticks.
        val luck = (EnchantmentHelper.getFishingTimeReduction(ctx.level, Tools.working(ctx.villager), ctx.villager) * 20).toInt()
        // The two rolls give 120 to 680 ticks before luck. A 130-tick roll with luck 120 leaves
        // 10, which is raised to 20.
        return (Mth.nextInt(random, 100, 600) + Mth.nextInt(random, 20, 80) - luck).coerceAtLeast(20).toLong()
    }

    /** The bite: roll the fishing table and put the catch in the pack. */
    fun reelIn(ctx: WorkContext, spot: FishingSpot) {
        val villager = ctx.villager
        // The rod is damaged as a copy and then stored again with setWorking.
        val rod = Tools.working(villager).copy()
        if (rod.isEmpty || !WorkService.hasFreeSlot(villager)) return

        val params = LootParams.Builder(ctx.level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(spot.water))
            .withParameter(LootContextParams.TOOL, rod)
            .withLuck(EnchantmentHelper.getFishingLuckBonus(ctx.level, rod, villager))
            .create(LootContextParamSets.FISHING)

        val caught = catchTable(ctx).getRandomItems(params)
        for (item in caught) {
            // addItem returns what did not fit, and that remainder is dropped at the villager.
            val left = villager.inventory.addItem(item)
            if (!left.isEmpty) villager.spawnAtLocation(ctx.level, left)
        }

        ctx.level.sendParticles(
            ParticleTypes.SPLASH,
            spot.water.x + 0.5, spot.water.y + 1.0, spot.water.z + 0.5, 8, 0.2, 0.0, 0.2, 0.0,
        )
        ctx.level.playSound(
            null, spot.water,
            SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.6f, 1.0f,
        )
        ctx.level.playSound(
            null, spot.water,
            SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.6f, 1.0f,
        )

        Tools.swing(villager)
        // If the rod breaks, the stored stack is empty, so the next decide call goes back to
        // supplying a rod.
        rod.hurtAndBreak(1, ctx.level, null) { }
        Tools.setWorking(villager, rod)

        // The advancement needs at least one non-empty stack among the catch.
        if (caught.any { !it.isEmpty }) {
            VillageAdvancements.award(ctx.level, VillageAdvancement.GONE_FISHING, villager)
        }
    }

    /**
     * Picks the junk or fish table by the configured junk chance, falling back
     * to the whole fishing table when the picked one is empty.
     */
    private fun catchTable(ctx: WorkContext): LootTable {
        val tables = ctx.level.server.reloadableRegistries()
        // The configured junk chance and a random 0 to 1 roll go to Catch.kind, which decides
        // between junk and fish.
        val junk = Catch.kind(
            CoreConfig.get(CoreConfig.FISHING_JUNK_CHANCE).toDouble(),
            ctx.villager.random.nextDouble(),
        )
        val fromTables = tables.getLootTable(
            if (junk == CatchKind.JUNK) BuiltInLootTables.FISHING_JUNK else BuiltInLootTables.FISHING_FISH,
        )
        // A missing table comes back as LootTable.EMPTY, which is checked by identity, and the
        // combined FISHING table is used instead.
        return if (fromTables === LootTable.EMPTY) tables.getLootTable(BuiltInLootTables.FISHING) else fromTables
    }
}
