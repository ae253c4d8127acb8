package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.crop.Grown

import net.minecraft.world.item.Item

/**
 * [Grouping] over grown plants, keyed by the seed item of each.
 */
internal class FieldCropsGrouping(
    private val source: Iterable<Grown<Item>>,
) : Grouping<Grown<Item>, Item> {
    override fun sourceIterator(): Iterator<Grown<Item>> = source.iterator()
    /**
     * Plants with the same seed item fall into one group.
     */
    override fun keyOf(element: Grown<Item>): Item = element.seed
}
