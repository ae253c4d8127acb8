package dev.garnorio.vaw.more.chef

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.properties.IntegerProperty

/**
 * Recognises the things a restaurant table may carry: blocks whose portions are an integer
 * property, and items in the shown-food tags.
 */
object TableMeals {
    /** Property names that count as portions. */
    private val PORTIONS = setOf("bites", "servings")

    /**
     * Cached per block, since the property scan gives the same answer every time; concurrent so
     * lookups may come from several threads.
     */
    private val byBlock = ConcurrentHashMap<Block, Boolean>()
    /**
     * Items only in small_plated_foods have no count rule of their own, so settings counts them
     * one per item.
     */
    private val SHOWN =
        listOf("displayed_foods", "plated_foods", "small_plated_foods").map(::tag)

    private fun tag(path: String): TagKey<Item> =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_after_work", path))

    /** Foods shown alone, counted one per item. */
    private val ALONE: TagKey<Item> = tag("displayed_foods")

    /** Foods that pile up, counted in piles of [PILE]. */
    private val PILED: TagKey<Item> = tag("plated_foods")

    /** Items per pile. */
    const val PILE = 6

    /** Whether [item] is, or puts down, a portioned meal. */
    fun isTableMeal(item: Item): Boolean = isBlockMeal(item) || isShownFood(item)

    /** Whether [block] has an integer portion property; cached per block. */
    fun isTableMeal(block: Block): Boolean =
        byBlock.computeIfAbsent(block) {
            it.stateDefinition.properties.any { property -> property is IntegerProperty && property.name in PORTIONS }
        }

    /** A meal by its integer portion property. */
    fun isBlockMeal(item: Item): Boolean = (item as? BlockItem)?.block?.let(::isTableMeal) == true

    /** A meal by the tag, for what has no block of its own to count the portions. */
    fun isShownFood(item: Item): Boolean {
        // Must not be a block meal; an item that places a portioned block is never counted by
        // tags.
        val holder = BuiltInRegistries.ITEM.wrapAsHolder(item)
        // block meals are counted by their block, not by the tags
        return !isBlockMeal(item) && SHOWN.any(holder::`is`)
    }

    /**
     * How many table settings [stack] takes: 0 for no meal, piled foods in piles of [PILE],
     * anything else one per item.
     */
    fun settings(stack: ItemStack): Int =
        when {
            // Block meals are in no branch below, so they count one per item.
            stack.isEmpty || !isTableMeal(stack.item) -> 0
            // Checked before PILED, so an item in both tags counts one per item.
            BuiltInRegistries.ITEM.wrapAsHolder(stack.item).`is`(ALONE) -> stack.count
            // For example, 7 items make (7 + 5) / 6 = 2 settings, and 6 items make 1.
            BuiltInRegistries.ITEM.wrapAsHolder(stack.item).`is`(PILED) ->
                // rounded up to whole piles
                (stack.count + PILE - 1) / PILE
            else -> stack.count
        }
}
