package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.brain.WorkContext
import dev.garnorio.vaw.more.logic.chef.KitchenRecipe
import dev.garnorio.vaw.more.logic.chef.Method
import dev.garnorio.vaw.more.logic.chef.NextDish
import dev.garnorio.vaw.world.Containers
import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.BlockPos
import net.minecraft.world.Container
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import vectorwing.farmersdelight.common.block.CookingPotBlock
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity

/**
 * The pot end to end: which recipe is standing in it, loading it, and pulling the result out.
 */
object Pot {

    /**
     * Slots 0 to 5 hold ingredients; load() puts the container in slot 7 and takeOut() reads the
     * dish from slot 8.
     */
    private const val INPUTS = 6

    /** A cooking pot sitting on one of the kitchen's stoves. */
    fun onStove(kitchen: Kitchen): Pair<BlockPos, CookingPotBlockEntity>? {
        // The first stove with a pot on top wins; other pots are never used.
        for ((stove, _) in kitchen.stoves) {
            val pos = stove.above()
            val pot = kitchen.level.getBlockEntity(pos) as? CookingPotBlockEntity ?: continue
            return pos to pot
        }
        return null
    }

    /** What's currently standing in a pot, if anything. A part-full pot matches nothing. */
    fun cooking(kitchen: Kitchen, book: Map<String, List<KitchenRecipe>>): KitchenRecipe? {
        val (_, pot) = onStove(kitchen) ?: return null
        // Empty slots are dropped, so gaps between ingredients don't affect matching.
        val loaded = (0 until INPUTS).map { pot.inventory.getStackInSlot(it) }.filterNot { it.isEmpty }
        if (loaded.isEmpty()) return null

        // Recipes are tried across the whole book and the first match is returned.
        return book.values.flatten().firstOrNull { recipe ->
            recipe.method == Method.POT && matches(recipe, loaded)
        }
    }

    /**
     * Put [recipe]'s ingredients in and light it.
     *
     * @return true once everything was actually placed. If anything is missing, what was
     *   already picked goes back to the cabinet and nothing is lit.
     */
    fun load(ctx: WorkContext, kitchen: Kitchen, cabinet: Container, recipe: KitchenRecipe): Boolean {
        val (pos, pot) = onStove(kitchen) ?: return false
        // A pot holding any ingredient is left alone, even if it is only partly loaded.
        if ((0 until INPUTS).any { !pot.inventory.getStackInSlot(it).isEmpty }) return false

        // Collect everything first, so a missing container can't strand us half way through.
        val picked = mutableListOf<ItemStack>()
        for ((i, slot) in recipe.inputs.withIndex()) {
            // A slot takes only an item that leaves enough at hand for the later slots.
            val later = recipe.copy(inputs = recipe.inputs.drop(i + 1), container = null)
            val atHand = ChefJob.atHand(ctx, cabinet)
            val items = slot.items.filterTo(HashSet()) { NextDish.takes(later, atHand + (it to (atHand[it] ?: 0) - 1)) != null }
            // Picked items go back to the cabinet, including any that came from the villager's
            // inventory.
            val stack = take(ctx, cabinet, items) ?: return putBack(ctx, cabinet, picked).let { false }
            picked += stack
        }
        val container = recipe.container?.let { take(ctx, cabinet, it.items) ?: return putBack(ctx, cabinet, picked).let { false } }

        // Each picked stack is one item, placed in the slot matching its input's position in the
        // recipe.
        picked.forEachIndexed { index, stack -> pot.inventory.insertItem(index, stack, false) }
        container?.let {
            // Anything the container slot won't take goes back to the cabinet, or else the villager.
            val left = pot.inventory.insertItem(7, it, false)
            if (!left.isEmpty) putBack(ctx, cabinet, listOf(left))
        }

        // The stove is the block under the pot.
        kitchen.light(ctx.villager, pos.below())
        pot.setChanged()
        return true
    }

    /** Move a finished pot's dishes into the cabinet. */
    fun takeOut(ctx: WorkContext, kitchen: Kitchen, cabinet: Container) {
        val (_, pot) = onStove(kitchen) ?: return
        val dish = pot.inventory.getStackInSlot(8)
        if (dish.isEmpty) return

        val left = Containers.insert(cabinet, dish.copy())
        // Whatever the cabinet can't hold goes to the villager; the rest stays in the pot.
        val keep = if (left.isEmpty) left else ctx.villager.inventory.addItem(left)
        pot.inventory.setStackInSlot(8, keep)
        pot.setChanged()
    }

    /** A pot with no ingredients left in it. */
    fun free(ctx: WorkContext, kitchen: Kitchen): Boolean {
        val (_, pot) = onStove(kitchen) ?: return false
        return (0 until INPUTS).all { pot.inventory.getStackInSlot(it).isEmpty }
    }

    /** Whether a pot exists for us to cook at, on shelf or stove. */
    fun available(ctx: WorkContext, kitchen: Kitchen): Boolean {
        if (onStove(kitchen) != null) return true
        val shelf = ShelfAccess.at(ctx.level, ctx.shelf) ?: return false
        return shelf.items.any { (it.item as? BlockItem)?.block is CookingPotBlock }
    }

    /**
     * The villager's own items are searched before the cabinet's.
     */
    private fun take(ctx: WorkContext, cabinet: Container, items: Set<String>): ItemStack? {
        val inv = ctx.villager.inventory
        val pool = (0 until inv.containerSize).map { inv.getItem(it) } +
            (0 until cabinet.containerSize).map { cabinet.getItem(it) }
        val source = pool.firstOrNull { !it.isEmpty && RecipeBook.id(it.item) in items } ?: return null

        // split() leaves the remainder where it was, in the villager's inventory or the cabinet.
        val taken = source.split(1)
        cabinet.setChanged()
        return taken
    }

    /** Whatever the cabinet can't hold goes to the villager. */
    private fun putBack(ctx: WorkContext, cabinet: Container, picked: List<ItemStack>): Boolean {
        picked.forEach {
            val left = Containers.insert(cabinet, it)
            if (!left.isEmpty) ctx.villager.inventory.addItem(left)
        }
        return false
    }

    /** Whether [remaining] can be handed out one item a slot, each of [slots] getting one it takes. */
    private fun fill(slots: List<Set<String>>, remaining: List<String>): Boolean {
        if (slots.isEmpty()) return remaining.isEmpty()
        return remaining.indices.any { i ->
            remaining[i] in slots[0] && fill(slots.drop(1), remaining.filterIndexed { j, _ -> j != i })
        }
    }

    private fun matches(recipe: KitchenRecipe, loaded: List<ItemStack>): Boolean {
        // Every loaded stack has to fill one of the recipe's slots, with none left over.
        if (recipe.inputs.size != loaded.size) return false

        // Each loaded item can fill only one slot, so [onion, onion] needs two onion slots. Every
        // way of handing the items out to the slots is tried, in recipe order.
        val remaining = loaded.map { RecipeBook.id(it.item) }
        return fill(recipe.inputs.map { it.items }, remaining)
    }
}
