/*
 * Binds an inventory and the sowing options so that each item call forwards all three to
 * Farmer.carriedOf.
 */
package dev.garnorio.vaw.brain

import java.util.LinkedHashMap

import net.minecraft.world.SimpleContainer
import net.minecraft.world.item.Item

internal class SowingCarried(
    private val inventory: SimpleContainer,
    private val options: LinkedHashMap<Item, Farmer.Sowing>,
) : (Item) -> Int {

    override fun invoke(p1: Item): Int = Farmer.carriedOf(inventory, options, p1)
}
