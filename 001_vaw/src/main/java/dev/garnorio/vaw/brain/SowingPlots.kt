/*
 * Wraps FieldCrops as an item-to-Int function that returns plots for each item unchanged.
 */
package dev.garnorio.vaw.brain

import net.minecraft.world.item.Item

internal class SowingPlots(
    private val receiver: Farmer.FieldCrops,
) : (Item) -> Int {

    override fun invoke(p1: Item): Int = receiver.plots(p1)
}
