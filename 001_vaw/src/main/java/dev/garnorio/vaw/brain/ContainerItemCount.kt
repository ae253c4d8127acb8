/*
 * Exposes a container as an item-to-count function, with each call delegating to its countItem.
 */
package dev.garnorio.vaw.brain

import net.minecraft.world.SimpleContainer
import net.minecraft.world.item.Item

internal class ContainerItemCount(
    private val receiver: SimpleContainer,
) : (Item) -> Int {

    override fun invoke(p1: Item): Int = receiver.countItem(p1)
}
