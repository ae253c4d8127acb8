/*
 * Runs the cleric's brewing work. A plan of bottle, optional fuel and ingredient is rebuilt from
 * the requirement set and a shelf snapshot on every call. `next` then picks the single action the
 * stand needs. `decide` acts at once when the villager is at the station and otherwise walks
 * there, and `arrive` rebuilds the plan and performs the action. Both paths call `next` again
 * before acting, so the action always matches the stand's current contents.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.advancement.VillageAdvancement
import dev.garnorio.vaw.advancement.VillageAdvancements
import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.world.BrewingStands
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.matches

import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity

/**
 * Brews from the cleric's requirement set: picks bottle, fuel and ingredient
 * from the shelf, fills the brewing stand and collects finished potions.
 */
object Cleric : Job {
    // Used whenever there is nothing to brew.
    private val exchange = ExchangeOnDemand(Profession.CLERIC)

    /**
     * Potions count as held so that finished brews taken from the stand stay with the job.
     */
    override fun holds(stack: ItemStack): Boolean = exchange.holds(stack) || stack.`is`(Items.POTION)

    override fun decide(ctx: WorkContext): Task? {
        val plan = step(ctx) ?: return exchange.decide(ctx)
        val stand = BrewingStands.at(ctx.level, ctx.station) ?: return null
        // A null move means nothing can be done now, so no walk is started.
        next(ctx, stand, plan) ?: return null
        // Acting in place returns no task, so the villager does not walk again.
        return if (ctx.atStation) {
            useStand(ctx, stand, plan)
            null
        } else {
            WorkService.walk(ctx, ctx.station, AtBrewingStand)
        }
    }

    override fun arrive(ctx: WorkContext, arrival: Arrival) {
        if (arrival != AtBrewingStand) return
        // The plan is rebuilt because the shelf may have changed during the walk.
        val plan = step(ctx) ?: return
        useStand(ctx, BrewingStands.at(ctx.level, ctx.station) ?: return, plan)
    }

    /**
     * The bottle and ingredient are required and the fuel is optional; the ingredient is the first
     * member that is neither the bottle nor the fuel.
     */
    private fun step(ctx: WorkContext): Step? {
        val set = Requirements.forProfession(Profession.CLERIC) ?: return null
        val shelf = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        val members = BrewingStands.step(set, shelf) ?: return null
        val bottle = members.firstOrNull(BrewingStands::isBottleMember) ?: return null
        val fuel = members.firstOrNull(BrewingStands::isFuelMember)
        return Step(
            bottle,
            fuel,
            members.firstOrNull { it != bottle && it != fuel } ?: return null,
            set.keptLast,
        )
    }

    /** Moves on one stand; [next] picks one for both planning and interaction. */
    private sealed interface Move {
        data object TakeBatch : Move
        data object LoadBottles : Move
        data object Fuel : Move
        data object Ingredient : Move
    }

    private fun next(ctx: WorkContext, stand: BrewingStandBlockEntity, plan: Step): Move? {
        // Wait while the stand is brewing.
        if (BrewingStands.brewing(stand)) return null

        // Any filled slot that is not the plain bottle counts as a finished potion.
        val bottles = BrewingStands.bottles(stand)
        val loose = bottles.filter { !it.isEmpty && !it.matches(plan.bottle) }
        // If the potions are not wanted, this returns null instead of moving on, so the stand is
        // not reloaded until they are collected.
        if (loose.isNotEmpty()) return Move.TakeBatch.takeIf { batchWanted(ctx, loose) }

        val shelf = ShelfAccess.snapshot(ctx.level, ctx.shelf) ?: return null
        return when {
            // The checks run in order, so an empty bottle slot with no bottles on the shelf
            // returns null even when fuel is missing.
            bottles.any(ItemStack::isEmpty) ->
                Move.LoadBottles.takeIf { shelf.takeable(plan.bottle, false) > 0 }
            !BrewingStands.fuelled(stand) ->
                Move.Fuel.takeIf { plan.fuel != null && shelf.takeable(plan.fuel, plan.keptLast) > 0 }
            // An ingredient is already in place.
            !stand.getItem(3).isEmpty -> null
            else -> Move.Ingredient.takeIf { shelf.takeable(plan.ingredient, plan.keptLast) > 0 }
        }
    }

    /**
     * Only the first loose potion's kind and its first order are checked: with an order count of 3
     * and 2 held, the batch is taken.
     */
    private fun batchWanted(ctx: WorkContext, loose: List<ItemStack>): Boolean {
        if (!WorkService.hasFreeSlot(ctx.villager)) return false
        val product = loose.first().kind
        val order = WorkService.ordersFor(ctx, product).firstOrNull() ?: return false
        return WorkService.countKind(ctx.villager.inventory, product) < order.count
    }

    private fun useStand(ctx: WorkContext, stand: BrewingStandBlockEntity, plan: Step) {
        when (next(ctx, stand, plan) ?: return) {
            Move.TakeBatch -> for (i in BrewingStands.BOTTLE_SLOTS) {
                val out = stand.getItem(i)
                if (!out.isEmpty && !out.matches(plan.bottle)) {
                    // Stops at the first potion that does not fit, leaving the rest in the stand.
                    if (!ctx.villager.inventory.canAddItem(out)) break
                    ctx.villager.inventory.addItem(stand.removeItem(i, out.count))
                }
            }
            Move.LoadBottles -> for (i in BrewingStands.BOTTLE_SLOTS) {
                if (stand.getItem(i).isEmpty) {
                    // Fills empty slots one bottle at a time and stops once the shelf has none
                    // left.
                    stand.setItem(i,
                        ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.matches(plan.bottle) }.firstOrNull()
                            ?: break)
                }
            }
            Move.Fuel -> plan.fuel?.let { fuel ->
                ShelfAccess.take(ctx.level, ctx.shelf, 1, false) { it.matches(fuel) }.firstOrNull()
                    ?.let { stand.setItem(4, it) }
            }
            Move.Ingredient -> takeKeepingLast(ctx, plan.ingredient, plan.keptLast)
                ?.let {
                    // The advancement is awarded only when an ingredient was actually placed.
                    stand.setItem(3, it)
                    VillageAdvancements.award(ctx.level, VillageAdvancement.BREWING_UP, ctx.villager)
                }
        }
        // Runs after every move, including one that took nothing from the shelf.
        stand.setChanged()
        ctx.villager.playWorkSound()
    }

    /**
     * The keep-last flag is set only when the item appears in `keptLast`, letting the shelf access
     * hold back its final copy.
     */
    private fun takeKeepingLast(
        ctx: WorkContext,
        item: ItemRef,
        keptLast: List<ItemRef>,
    ) = ShelfAccess.take(
        ctx.level,
        ctx.shelf,
        1,
        keptLast.any { it == item },
    ) { it.matches(item) }.firstOrNull()

    private class Step(
        val bottle: ItemRef,
        val fuel: ItemRef?,
        val ingredient: ItemRef,
        val keptLast: List<ItemRef>,
    )
}
