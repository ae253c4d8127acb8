/*
 * Turns FieldCrops into an item-to-Int function that forwards each item to plots.
 */
package dev.garnorio.vaw.brain

import net.minecraft.world.item.Item

internal class PlantPlots(
    private val receiver: Farmer.FieldCrops,
) : (Item) -> Int {

    override fun invoke(p1: Item): Int = receiver.plots(p1)
}
