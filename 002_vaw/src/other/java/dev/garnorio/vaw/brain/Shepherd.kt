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
 * The shepherd shears the sheep it has claimed, and spins the wool into string
 * when orders ask for it.
 */
object Shepherd : Job {

    /** The shepherd's one tool. */
    private val SHEARS = ItemRef("minecraft:shears", false)

    override fun tools(): List<ItemRef> = listOf(SHEARS)

    /** The shepherd holds string. */
    override fun holds(stack: ItemStack): Boolean = stack.`is`(Items.STRING)

    /** More string can be made while there is wool in the inventory. */
    override fun makesMore(ctx: WorkContext, item: Item): Boolean =
        item == Items.STRING && firstWool(ctx) != null

    /**
     * Keeps enough of the first wool kind to make the string the first order
     * still lacks.
     */
    override fun keeps(ctx: WorkContext, item: Item): Int {
        // Only the kind of the first wool stack is kept. Every other wool kind is free to go, even
        // if it could make string too.
        if (firstWool(ctx)?.item != item) return 0

        // Only the first string order counts. With no order, nothing is kept.
        val want = WorkService.ordersFor(ctx, Items.STRING).firstOrNull()?.count ?: return 0
        val have = ctx.villager.inventory.countItem(Items.STRING)
        val short = want - have
        if (short <= 0) return 0

        // Rounds up so part of a wool still counts as one: a shortfall of 9 string at 4 per wool
        // keeps (9 + 3) / 4 = 3 wool, and a shortfall of 8 keeps 2.
        return (short + STRING_PER_WOOL - 1) / STRING_PER_WOOL
    }

    /** String made from one wool. */
    private const val STRING_PER_WOOL = 4

    override fun decide(ctx: WorkContext): Task? {
        // Shears first; without them there is nothing else to do.
        supplyShears(ctx)?.let { return it }

        // No room for wool or string.
        if (!WorkService.hasFreeSlot(ctx.villager)) {
            // With a full inventory the shepherd neither unwinds nor shears, so sheared wool never
            // has to be dropped on the ground.
            return null
        }

        // Turn wool into string for orders before going after sheep.
        unwind(ctx)?.let { return it }

        val herd = Herds.census(ctx.level, ctx.station, Profession.SHEPHERD, SHEEP, ctx.now)

        // Claim sheep first, so only this shepherd's own sheep are sheared here.
        val mine = claim(ctx, herd)

        // A claimed sheep that is ready and in reach is sheared now.
        mine.firstOrNull { Butchery.canReach(ctx.level, ctx.villager, it) && readyForShearing(it) }
            ?.let { sheep -> shear(ctx, sheep); return null }

        // Otherwise walk to a claimed sheep that is ready.
        mine.firstOrNull { readyForShearing(it) }
            ?.let { sheep -> return WorkService.follow(ctx, sheep, AtSheep(sheep.uuid)) }

        // Then ready sheep of the other kinds shorn around here.
        return others(ctx)
    }

    /**
     * Shears ready animals of the kinds shorn by the shepherd stations nearby,
     * leaving those marked for culling.
     */
    private fun others(ctx: WorkContext): Task? {
        // The shepherd stations within twice this station's area.
        val near = Stations.shepherdStations(
            ctx.level,
            ctx.station,
            StationArea.of(ctx.level, ctx.station, Profession.SHEPHERD) * 2,
            ctx.now,
        )

        // Sorted so the kinds are tried in the same order on every call.
        val species = Herds.shornBy(ctx.level, ctx.station, ctx.now, near).sorted()

        // An animal in reach is sheared now.
        for (kind in species) {
            val worth = Herds.shearable(ctx.level, ctx.station, kind)
                .filter { readyForShearing(it) && !AnimalMarks.markedForCull(it) }
            // The first animal in reach is sheared and the call returns null, so the next decide
            // looks at the field again.
            worth.firstOrNull { Butchery.canReach(ctx.level, ctx.villager, it) }?.let {
                shear(ctx, it)
                return null
            }

            // Otherwise walk to the first ready one.
            worth.firstOrNull()?.let { return WorkService.follow(ctx, it, AtSheep(it.uuid)) }
        }
        return null
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        // Next to the sheep: shear it if it is still alive and in reach.
        val waiting = arrival as? AtSheep ?: return
        // The sheep may have been unloaded or removed while the shepherd walked over to it.
        val sheep = ctx.level.getEntity(waiting.sheep) as? LivingEntity ?: return
        if (!sheep.isAlive) return
        if (Butchery.canReach(ctx.level, ctx.villager, sheep)) shear(ctx, sheep)
    }

    // ---- the sheep ---------------------------------------------------------

    /** Refill this shepherd's claims from the flock in range, and give back the claimed animals. */
    private fun claim(ctx: WorkContext, flock: Census): List<LivingEntity> {
        val inSight = flock.members.map { member ->
            SheepInRange(
                member.animal.stringUUID,
                colourOf(ctx, member.animal),
                AnimalMarks.markedForCull(member.animal),
                (member.animal as? Leashable)?.isLeashed ?: false,
            )
        }

        // The refill starts from this shepherd's current claims and the sheep in sight. It is also
        // given the claims held by other shepherds.
        val owned = ShepherdClaims.refill(
            AnimalMarks.shepherdClaims(ctx.villager),
            inSight,
            AnimalMarks.shepherdClaimsByOthers(ctx.villager),
        )
        AnimalMarks.setShepherdClaims(ctx.villager, owned)
        // Keeps the census order, so the shepherd goes to the first claimed sheep the census
        // lists.
        return flock.members.map { it.animal }.filter { it.stringUUID in owned }
    }

    private fun colourOf(ctx: WorkContext, sheep: LivingEntity): String =
        Herds.variantOf(ctx.level, sheep).orEmpty()

    private fun readyForShearing(sheep: LivingEntity): Boolean =
        (sheep as? Shearable)?.readyForShearing() ?: false

    /** Turn the wool in the inventory into string, as the orders for string ask. */
    private fun unwind(ctx: WorkContext): Task? =
        when (val step = OnDemand.next(
            WorkService.ordersFor(ctx, Items.STRING),
            ctx.villager.inventory.countItem(Items.STRING),
            firstWool(ctx) != null,
        )) {
            is OnDemandStep.Deliver -> WorkService.deliver(ctx, step.order, Items.STRING, step.count)

            OnDemandStep.Make -> {
                // One wool makes four string.
                WorkService.make(ctx, ItemStack(Items.STRING, 4), false) {
                    // The wool is looked up again when the make runs, since the inventory may have
                    // changed since the step was chosen. With no wool left, the make fails instead
                    // of giving free string.
                    val wool = firstWool(ctx) ?: return@make false
                    wool.shrink(1)
                    ctx.villager.inventory.setChanged()
                    true
                }
            }

            OnDemandStep.Idle -> null
        }

    private fun firstWool(ctx: WorkContext): ItemStack? =
        ctx.villager.inventory.items.firstOrNull { it.`is`(ItemTags.WOOL) }

    /** Shear the sheep and put the wool in the inventory. */
    private fun shear(ctx: WorkContext, sheep: LivingEntity) {
        val shears = Tools.working(ctx.villager)
        if (shears.isEmpty) return

        val coat = Butchery.shear(ctx.level, ctx.villager, sheep, shears)
        // An empty coat means nothing was sheared. Then there is no advancement, swing or wear on
        // the shears.
        if (coat.isEmpty()) return
        VillageAdvancements.award(ctx.level, VillageAdvancement.SHEAR_PLEASURE, ctx.villager)

        Tools.swing(ctx.villager)

        ctx.villager.playWorkSound()

        // What doesn't fit in the inventory is dropped.
        for (left in coat) {
            // addItem hands back whatever did not fit, and that part is dropped at the villager.
            val kept = ctx.villager.inventory.addItem(left)
            if (!kept.isEmpty) ctx.villager.spawnAtLocation(ctx.level, kept)
        }

        // The worn copy replaces the working pair. If this use breaks it, the empty stack left
        // behind sends the next decide through supplyShears.
        val worn = shears.copy()
        worn.hurtAndBreak(1, ctx.level, null) {}
        Tools.setWorking(ctx.villager, worn)
    }

    /**
     * Shears from the station's shelf: take a spare pair if there is one,
     * otherwise craft them from the shelf's stock.
     */
    private fun supplyShears(ctx: WorkContext): Task? {
        if (!Tools.working(ctx.villager).isEmpty) return null

        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null

        val inChest = shelf.items.any { it.`is`(Items.SHEARS) }

        // The craft is planned only when the shelf has no spare pair to take.
        val plan = if (inChest) null
        else Crafting.plan(ctx.level, Items.SHEARS, shelf.items.toList())

        return when (ToolSupply.next(false, inChest, plan != null)) {
            ToolStep.TAKE_FROM_SHELF -> {
                // Walk to the station first, then take them.
                if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, Arrival.Station)
                // The spare pair may be gone by now. Then nothing is set, and the next decide
                // tries again.
                ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.`is`(Items.SHEARS) }
                    .firstOrNull()?.let { Tools.setWorking(ctx.villager, it) }
                null
            }

            ToolStep.MAKE -> WorkService.make(ctx, plan!!.result, true) {
                Crafting.consume(ctx.level, ctx.shelf, plan)
            }

            ToolStep.KEEP, ToolStep.NONE -> null
        }
    }

    private const val SHEEP = "minecraft:sheep"
}
