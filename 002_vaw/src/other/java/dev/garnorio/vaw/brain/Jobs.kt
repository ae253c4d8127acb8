package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.tool.MaterialLadder
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.id
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * The work each profession does at its station, one [Job] per profession.
 */
object Jobs {
    /**
     * Professions missing from this map get null from of(), so they carry and work nothing.
     */
    private val byProfession: Map<Profession, Job> = buildMap {
        put(Profession.CARTOGRAPHER, CraftOnDemand(Items.PAPER))
        put(Profession.CLERIC, Cleric)
        put(Profession.ARMORER, Armorer)
        put(Profession.FLETCHER, GearMaker(Profession.FLETCHER))
        put(Profession.LEATHERWORKER, GearMaker(Profession.LEATHERWORKER))
        put(Profession.WEAPONSMITH, GearMaker(Profession.WEAPONSMITH))
        put(Profession.BUTCHER, Butcher)
        put(Profession.FARMER, Farmer)
        put(Profession.FISHERMAN, Fisherman)
        put(Profession.LIBRARIAN, Librarian)
        put(Profession.SHEPHERD, Shepherd)
        put(Profession.TOOLSMITH, ToolMaker(Profession.TOOLSMITH))
    }

    /** Carry-and-work hooks for this profession, or null when it has no work logic. */
    fun of(profession: Profession?): Job? = profession?.let { byProfession[it] }
}

/** Plans from [candidates] graded over the combined carried + shelf [items]. */
internal fun bestPlan(
    ctx: WorkContext,
    candidates: List<Item>,
    items: List<ItemStack>,
    takeable: (Int) -> Int = { items[it].count },
): Crafting.Plan? = MaterialLadder.byMaterial(
    candidates.mapNotNull { Crafting.plan(ctx.level, it, items, takeable) },
    McItemCatalog,
) { bestPlanKey(items, it) }.firstOrNull()

/**
 * Ranks a plan by the best material among the items it would consume, so the ladder can order
 * plans by material.
 */
private fun bestPlanKey(items: List<ItemStack>, plan: Crafting.Plan): String =
    MaterialLadder.best(plan.takes.keys.map { items[it].item.id }, McItemCatalog)

/** Carried items plus the held shelf's, for grading recipes and materials. */
internal fun carriedAndShelf(ctx: WorkContext): List<ItemStack>? {
    // Plan indexes address this joined list: carried slots first, then shelf slots. Null when no
    // shelf is held at ctx.shelf.
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
    return ctx.villager.inventory.items.toList() + shelf.items.toList()
}

/**
 * Consume a crafting [plan] across the villager's carried items and its held
 * shelf's. Returns false (consuming nothing) when either source can't cover it.
 */
internal fun consumeCarriedAndShelf(ctx: WorkContext, plan: Crafting.Plan): Boolean {
    val carried = ctx.villager.inventory
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return false
    val carriedSize = carried.containerSize
    // Every take is checked before any removal, so a short slot leaves both containers untouched.
    // With 9 carried slots, index 11 means shelf slot 2.
    if (plan.takes.any { (idx, count) ->
            val stack = if (idx < carriedSize) carried.getItem(idx) else shelf.getItem(idx - carriedSize)
            stack.count < count
        }
    ) return false
    for ((idx, count) in plan.takes) {
        if (idx < carriedSize) carried.removeItem(idx, count) else shelf.removeItem(idx - carriedSize, count)
    }
    // Both containers are marked changed even if the plan only took from one.
    carried.setChanged()
    shelf.setChanged()
    return true
}
