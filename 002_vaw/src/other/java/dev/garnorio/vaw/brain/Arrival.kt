package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import net.minecraft.core.BlockPos
import net.minecraft.world.item.Item

/**
 * Where the villager has arrived, and what it is there to do.
 */
sealed interface Arrival {

    /** Arrived at a [chest] to deposit. */
    data class Deposit(val chest: BlockPos) : Arrival

    /** Arrived with stock [bought], counted per item. */
    data class Restock(val bought: Map<Item, Int>) : Arrival

    data object Station : Arrival

    data object Trade : Arrival

    /** Arrived at a fishing [spot]. */
    data class Fishing(val spot: FishingSpot) : Arrival

    /**
     * Unlike DeliverOne, this takes an ItemKind with a count, and customer may be null.
     */
    data class Deliver(val shelf: BlockPos, val customer: CustomerShelf?, val item: ItemKind, val count: Int) : Arrival
    data class DeliverOne(val shelf: BlockPos, val item: Item) : Arrival

    /**
     * Unlike Deposit, this carries no chest position.
     */
    data object DepositAtStation : Arrival
}
