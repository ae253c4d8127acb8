/*
 * Picks the shepherd's next action each time decide runs, in priority order: get shears, then
 * unwind wool into string for string orders, then shear its own claimed sheep, then shear ready
 * sheep tied to nearby shepherd stations. A reachable sheep is sheared at once and decide returns
 * null. Otherwise the villager follows it with an AtSheep arrival, which arrive handles by
 * shearing if it can reach it. Sheep claims are stored on the villager through AnimalMarks and are
 * rebuilt from the flock census on every decide. Each shear takes one point of wear off the
 * working shears.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.attach.Tools
import dev.garnorio.vaw.logic.animal.SheepInRange
import dev.garnorio.vaw.logic.animal.ShepherdClaims
import dev.garnorio.vaw.logic.process.OnDemand
import dev.garnorio.vaw.logic.process.OnDemandStep
import dev.garnorio.vaw.logic.process.ToolStep
import dev.garnorio.vaw.logic.process.ToolSupply
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.AnimalMarks
import dev.garnorio.vaw.world.Butchery
import dev.garnorio.vaw.world.Census
import dev.garnorio.vaw.world.Herds
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.StationArea

import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.Leashable
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Shearable
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Shears the sheep this shepherd has claimed, then ready sheep of the species
 * nearby shepherd stations shear, and unwinds wool into string for string
 * orders. Keeps a pair of shears in hand, taking or crafting them from the shelf.
 */
object Shepherd : Job {
    private val SHEARS = ItemRef("minecraft:shears", false)
    private const val SHEEP = "minecraft:sheep"
    /**
     * Used both as the output size of one unwind and as the wool-to-string ratio when working out
     * how much wool to keep for orders.
     */
    private const val STRING_PER_WOOL = 4

    override fun tools(): List<ItemRef> = listOf(SHEARS)

    override fun holds(stack: ItemStack): Boolean = stack.`is`(Items.STRING)

    /**
     * Holds back only the item of the first wool stack found. Any other item, or no wool at all,
     * gives zero.
     */
    override fun keeps(ctx: WorkContext, item: Item): Int {
        val wool = firstWool(ctx)
        if (item != wool?.item) return 0
        return OnDemand.inputsKept(WorkService.ordersFor(ctx, Items.STRING), ctx.villager.inventory.countItem(Items.STRING), STRING_PER_WOOL)
    }

    /**
     * Shears come first because shear returns without acting when the working tool is empty.
     */
    override fun decide(ctx: WorkContext): Task? {
        supplyShears(ctx)?.let { return it }
        // Without a free slot, unwinding and shearing are not attempted this time.
        if (!WorkService.hasFreeSlot(ctx.villager)) return null

        unwind(ctx)?.let { return it }

        // Our own flock first: the sheep this shepherd has claimed.
        val flock = Herds.census(ctx.level, ctx.station, Profession.SHEPHERD, SHEEP, ctx.now)
        // Claims are refreshed before filtering, so sheep that have left range or become
        // unclaimable stop counting as ours.
        val claimed = claim(ctx, flock)
        val eligible = claimed.filter { it.readyForShearing() }
        WorkService.nextAnimal(ctx, eligible)?.let { return shearOrGo(ctx, it) }

        return others(ctx)
    }

    /**
     * Ready sheep of the species shorn by the shepherd stations around, skipping
     * those marked for cull.
     */
    private fun others(ctx: WorkContext): Task? {
        // Twice the shepherd station area; for example, an area of 8 gives 16 for the station
        // lookup.
        val success = StationArea.of(ctx.level, ctx.station, Profession.SHEPHERD) * 2
        val mine = Stations.shepherdStations(ctx.level, ctx.station, success, ctx.now)
        // Sorting fixes the order in which stations are tried. The first station with a sheep
        // nextAnimal accepts ends the search.
        Herds.shornBy(ctx.level, ctx.station, ctx.now, mine).sorted().forEach { from ->
            val their = Herds.shearable(ctx.level, ctx.station, from)
                .filter { it.readyForShearing() && !AnimalMarks.markedForCull(it) }
            WorkService.nextAnimal(ctx, their)?.let { return shearOrGo(ctx, it) }
        }
        return null
    }

    /**
     * Shearing in place returns null, so no task is started this time. Only an out-of-reach sheep
     * yields a follow task.
     */
    private fun shearOrGo(ctx: WorkContext, animal: LivingEntity): Task? {
        if (Butchery.canReach(ctx.level, ctx.villager, animal)) shear(ctx, animal)
        else return WorkService.follow(ctx, animal, AtSheep(animal.uuid), true)
        return null
    }

    /**
     * The sheep is looked up again by UUID because it may have died or unloaded while the villager
     * walked to it.
     */
    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        val at = arrival as? AtSheep ?: return
        val sheep = ctx.level.getEntity(at.sheep) as? LivingEntity ?: return
        if (!sheep.isAlive) return
        if (Butchery.canReach(ctx.level, ctx.villager, sheep)) shear(ctx, sheep)
    }

    /**
     * Refreshes this shepherd's claims from the flock in range, leaving out the
     * sheep other shepherds hold, and returns the claimed animals.
     */
    private fun claim(ctx: WorkContext, flock: Census): List<LivingEntity> {
        // Refill takes the current claims, and each sheep in range with its colour, cull mark and
        // leash state, and the claims held by other shepherds.
        val claimed = ShepherdClaims.refill(
            AnimalMarks.shepherdClaims(ctx.villager),
            flock.members.map { SheepInRange(it.animal.stringUUID, colourOf(ctx, it.animal), AnimalMarks.markedForCull(it.animal), (it.animal as? Leashable)?.isLeashed == true) },
            AnimalMarks.shepherdClaimsByOthers(ctx.villager),
        )
        AnimalMarks.setShepherdClaims(ctx.villager, claimed)
        // Keeps the flock's census order and drops every sheep whose UUID is not among the
        // refreshed claims.
        return flock.members.map { it.animal }.filter { it.stringUUID in claimed }
    }

    /** The sheep's colour variant, or empty when there is none. */
    private fun colourOf(ctx: WorkContext, sheep: LivingEntity): String = Herds.variantOf(ctx.level, sheep) ?: ""

    /** Shearable and ready to give. */
    private fun LivingEntity.readyForShearing(): Boolean = this is Shearable && readyForShearing()

    /**
     * Unwinds wool into string for string orders: one wool makes four strings.
     */
    private fun unwind(ctx: WorkContext): Task? =
        when (val step = OnDemand.next(WorkService.ordersFor(ctx, Items.STRING), ctx.villager.inventory.countItem(Items.STRING), firstWool(ctx) != null)) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, Items.STRING, step.count)
            // Yields four string. The lambda takes one wool and returns false if no wool is left
            // by the time the work finishes.
            OnDemandStep.Make -> WorkService.make(
                ctx,
                ItemStack(Items.STRING, STRING_PER_WOOL),
                false,
            ) {
                val wool = firstWool(ctx) ?: return@make false
                wool.shrink(1)
                ctx.villager.inventory.setChanged()
                true
            }
            OnDemandStep.Idle -> null
        }

    private fun firstWool(ctx: WorkContext): ItemStack? =
        ctx.villager.inventory.items.firstOrNull { it.`is`(ItemTags.WOOL) }

    /**
     * Returns early, with no wear, when there are no shears or the shear yields nothing.
     */
    private fun shear(ctx: WorkContext, sheep: LivingEntity) {
        val tool = Tools.working(ctx.villager)
        if (tool.isEmpty) return
        val yarn = Butchery.shear(ctx.level, ctx.villager, sheep, tool)
        if (yarn.isEmpty()) return
        VillageAdvancements.award(ctx.level, VillageAdvancement.SHEAR_PLEASURE, ctx.villager)
        Tools.swing(ctx.villager)
        ctx.villager.playWorkSound()
        for (stack in yarn) {
            val overflow = ctx.villager.inventory.addItem(stack)
            // Wool that does not fit in the inventory is dropped at the villager.
            if (!overflow.isEmpty) ctx.villager.spawnAtLocation(ctx.level, overflow)
        }
        val worn = tool.copy()
        // If this damage breaks the shears, the copied stack ends up empty. The working tool then
        // reads as empty, and supplyShears looks for new shears on the next decide.
        worn.hurtAndBreak(1, ctx.level, null) {}
        Tools.setWorking(ctx.villager, worn)
    }

    /**
     * Acts only while the hand is empty. Shears on the shelf are preferred, and a crafting plan
     * from the shelf contents is built only when there are none.
     */
    private fun supplyShears(ctx: WorkContext): Task? {
        if (!Tools.working(ctx.villager).isEmpty) return null

        val chest = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val haveInChest = chest.items.any { it.`is`(Items.SHEARS) }

        val plan = if (haveInChest) null else Crafting.plan(ctx.level, Items.SHEARS, chest.items.toList())
        return when (ToolSupply.next(false, haveInChest, plan != null)) {
            ToolStep.MAKE -> WorkService.make(ctx, plan!!.result, true) { Crafting.consume(ctx.level, ctx.shelf, plan) }
            ToolStep.TAKE_FROM_SHELF -> {
                // Taking from the shelf needs the villager at the station, so it first walks there
                // and the take is retried on a later decide.
                if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
                ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(Items.SHEARS) }.firstOrNull()
                    ?.let { Tools.setWorking(ctx.villager, it) }
                null
            }
            // No step here, so decide goes on to unwinding and shearing.
            ToolStep.KEEP, ToolStep.NONE -> null
        }
    }
}
