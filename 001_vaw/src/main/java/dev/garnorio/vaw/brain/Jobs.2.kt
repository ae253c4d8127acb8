package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.tool.MaterialLadder
import dev.garnorio.vaw.process.Crafting
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.ShelfAccess
import dev.garnorio.vaw.world.getId
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * Among the candidates that can be crafted from [items], the plan whose ingredients rank
 * best on the material ladder.
 */
fun bestPlan(ctx: WorkContext, candidates: List<Item>, items: List<ItemStack>, takeable: (Int) -> Int = { items[it].count }): Crafting.Plan? {
    // Candidates that cannot be planned from these stacks drop out here, and with none left the
    // result is null.
    val plans = candidates.mapNotNull { Crafting.plan(ctx.level, it, items, takeable) }
    val viable = MaterialLadder.byMaterial(plans, McItemCatalog) { plan ->
        MaterialLadder.best(plan.takes.keys.map { items[it].item.getId() }, McItemCatalog)
    }
    return viable.firstOrNull()
}

/**
 * Crafting materials are everything on hand: carried plus the whole shelf.
 */
fun carriedAndShelf(ctx: WorkContext): List<ItemStack>? {
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return null
    val carried = ctx.villager.inventory.items.toList()
    // Carried stacks come first, so plan slot indices below the inventory size point at the
    // villager and the rest point at the shelf.
    return carried + shelf.items.toList()
}

/**
 * Carried slots first, then the shelf — same order, same indices [carriedAndShelf] lists.
 * Everything must be in hand before anything moves, so a plan that has since lost an
 * ingredient leaves the villager untouched rather than half-spent.
 */
fun consumeCarriedAndShelf(ctx: WorkContext, plan: Crafting.Plan): Boolean {
    val inventory = ctx.villager.inventory
    val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return false
    val split = inventory.containerSize
    // Shelf slots are offset by the inventory size: with 8 carried slots, plan slot 10 is shelf
    // slot 2.
    fun at(slot: Int): ItemStack = if (slot < split) inventory.getItem(slot) else shelf.getItem(slot - split)

    if (!plan.takes.all { (slot, need) -> at(slot).count >= need }) return false

    for ((slot, need) in plan.takes) {
        if (slot < split) inventory.removeItem(slot, need) else shelf.removeItem(slot - split, need)
    }
    // Both containers are marked changed even when the plan took from only one of them.
    inventory.setChanged()
    shelf.setChanged()
    return true
}
