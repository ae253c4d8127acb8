package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity

/**
 * The cleric works the brewing stand at its station: it moves water and
 * awkward bottles over from its shelf, adds nether wart to water bottles
 * and a finishing ingredient to awkward ones. With nothing to do at the
 * stand it falls back to exchanging on demand.
 */
object Cleric : Job {
    private val exchange = ExchangeOnDemand(Profession.CLERIC)
    private val WART = ItemRef("minecraft:nether_wart", false)
    private val MELON = ItemRef("minecraft:glistering_melon_slice", false)
    private val BLAZE_POWDER = ItemRef("minecraft:blaze_powder", false)

    override fun holds(stack: ItemStack) = exchange.holds(stack)

    override fun decide(ctx: WorkContext): Task? {
        val stand = BrewingStands.at(ctx.level, ctx.station)
            ?: return exchange.decide(ctx)
        // next is only a gate here. useStand works out the move again when it runs.
        next(ctx, stand) ?: return exchange.decide(ctx)
        if (!ctx.atStation) return WorkService.walk(ctx, ctx.station, AtBrewingStand)
        useStand(ctx, stand)
        return null
    }

    private sealed interface Move {
        data object ShelfBottles : Move
        data object Wart : Move
        data object Finish : Move
    }

    /**
     * What to do at the stand now: move bottles over from the shelf first;
     * otherwise, with an idle, fuelled stand and an empty ingredient slot,
     * add wart to three water bottles or finish awkward ones from the
     * shelf's ingredients. Null = nothing to do.
     */
    private fun next(ctx: WorkContext, stand: BrewingStandBlockEntity): Move? {
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
        val shelfItems = shelf.items
        // Moving bottles comes first, even while the stand is brewing. The villager's inventory
        // takes what the stand has no room for.
        if (shelfItems.any { ShelfBottles.movable(ctx, stand, it) }) return Move.ShelfBottles
        if (BrewingStands.brewing(stand)) return null
        // Slot 3 is the brewing stand's ingredient slot.
        if (!BrewingStands.fuelled(stand) || !stand.getItem(3).isEmpty()) return null
        return when {
            BrewingStands.allThree(stand, BrewingStands::isWater) ->
                Move.Wart.takeIf { shelfItems.any { it.`is`(Items.NETHER_WART) } }
            BrewingStands.onlyAwkward(stand) ->
                Move.Finish.takeIf { shelfItems.any { BrewingStands.finishes(ctx.level, it) } }
            else -> null
        }
    }

    private fun useStand(ctx: WorkContext, stand: BrewingStandBlockEntity) {
        // The state is checked again here because it may have changed while the villager walked
        // over. With nothing left to do, it returns before setChanged and the work sound.
        when (next(ctx, stand) ?: return) {
            Move.ShelfBottles -> ShelfBottles.move(ctx, stand)
            Move.Wart -> addIngredient(ctx, stand) { it.`is`(Items.NETHER_WART) }
            Move.Finish -> {
                // A ghast tear that finishes the brew goes in first.
                val added = addIngredient(ctx, stand) {
                    it.`is`(Items.GHAST_TEAR) && BrewingStands.finishes(ctx.level, it)
                }
                // Without a finishing ghast tear, any other finishing ingredient is used.
                if (!added) addIngredient(ctx, stand) { BrewingStands.finishes(ctx.level, it) }
            }
        }
        stand.setChanged()
        ctx.villager.playWorkSound()
    }

    /** Take one matching item off the shelf into the ingredient slot; false if there is none. */
    private fun addIngredient(
        ctx: WorkContext,
        stand: BrewingStandBlockEntity,
        matching: (ItemStack) -> Boolean,
    ): Boolean {
        val stack = ShelfAccess.take(ctx.level, ctx.shelf, 1, false, matching).firstOrNull()
            ?: return false
        stand.setItem(3, stack)
        VillageAdvancements.award(ctx.level, VillageAdvancement.BREWING_UP, ctx.villager)
        return true
    }

    /**
     * Water and awkward bottles on the shelf go into the stand while it
     * has room for them; whatever doesn't fit goes to the villager's
     * inventory, and what the inventory can't take stays on the shelf.
     */
    private object ShelfBottles {
        fun movable(ctx: WorkContext, stand: BrewingStandBlockEntity, stack: ItemStack): Boolean =
            (BrewingStands.isWater(stack) || BrewingStands.isAwkward(stack)) &&
                (room(stand, stack) > 0 || ctx.villager.inventory.canAddItem(stack.copyWithCount(1)))

        private fun room(stand: BrewingStandBlockEntity, stack: ItemStack) =
            if (BrewingStands.isWater(stack)) BrewingStands.waterRoom(stand)
            else BrewingStands.awkwardRoom(stand)

        fun move(ctx: WorkContext, stand: BrewingStandBlockEntity) {
            val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return
            for (index in 0 until shelf.containerSize) {
                val stack = shelf.getItem(index)
                if (!movable(ctx, stand, stack)) continue
                // The whole stack comes off, so this slot is empty until the leftover is put back.
                val taken = shelf.removeItem(index, stack.count)
                if (room(stand, taken) > 0) BrewingStands.putBottles(stand, taken)
                // Taken is checked again because putBottles may have used part of it.
                if (!taken.isEmpty) {
                    val left = ctx.villager.inventory.addItem(taken)
                    // The leftover goes back to the slot it came from, which removeItem emptied.
                    if (!left.isEmpty) shelf.setItem(index, left)
                }
            }
            // Marked once after the loop, even when nothing moved.
            shelf.setChanged()
        }
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        if (arrival != AtBrewingStand) return
        BrewingStands.at(ctx.level, ctx.station)?.let { useStand(ctx, it) }
    }

    // The ingredient the stand is waiting on that the bound shelf lacks,
    // or blaze powder when the stand has no fuel.
    override fun wants(villager: Villager, level: ServerLevel): ItemRef? {
        val station = BindingService.jobSite(villager, level) ?: return null
        // Both a job site and a bound shelf are needed.
        val shelfPos = (BindingService.current(villager) as? Binding.Bound)?.shelf?.toBlockPos() ?: return null
        val stand = BrewingStands.at(level, station) ?: return null
        // While brewing, or with the ingredient slot filled, nothing is wanted, even fuel.
        if (BrewingStands.brewing(stand) || !stand.getItem(3).isEmpty()) return null
        // A missing shelf counts as empty, so the stand's ingredient is still wanted.
        val shelf = (ShelfAccess.at(level, shelfPos)?.items ?: emptyList())
        val missing = when {
            BrewingStands.allThree(stand, BrewingStands::isWater) ->
                WART.takeIf { shelf.none { it.`is`(Items.NETHER_WART) } }
            BrewingStands.onlyAwkward(stand) ->
                MELON.takeIf { shelf.none { BrewingStands.finishes(level, it) } }
            else -> return null
        }
        // A missing ingredient outranks fuel. Blaze powder is asked for only when the shelf
        // already has what the stand needs, and the stand holds all water or only awkward bottles.
        return missing ?: BLAZE_POWDER.takeIf { !BrewingStands.fuelled(stand) }
    }

}
