package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.addon.Uniform
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import net.minecraft.core.BlockPos
import net.minecraft.world.item.Item

/**
 * What the walker does the moment it reaches its goal.
 */
@AddOnApi
sealed interface Arrival {

    /**
     * Deliver [count] of [item] to a customer's shelf.
     *
     * `customer` may be null.
     */
    data class Deliver(
        val shelf: BlockPos,
        val customer: CustomerShelf?,
        val item: ItemKind,
        val count: Int,
    ) : Arrival

    /** Deliver a single [item] to the shelf. */
    data class DeliverOne(val shelf: BlockPos, val item: Item) : Arrival

    /** Deposit into the given chest. */
    data class Deposit(val chest: BlockPos) : Arrival

    /** Deposit at the station. */
    data object DepositAtStation : Arrival

    /** Arrive at the station. */
    data object Station : Arrival

    /** Cast a line here. */
    data class Fishing(val spot: FishingSpot) : Arrival

    /** Trade. */
    data object Trade : Arrival

    /** Restock the [bought] items and their counts. */
    data class Restock(val bought: Map<Item, Int>) : Arrival

    /**
     * Take [count] of [item] from a pantry container according to [rule].
     *
     * @param pantry The pantry's world position.
     * @param container The container's world position.
     * @param rule The pantry rule this trip serves.
     * @param item The item kind to take.
     * @param count How many to take.
     */
    data class Pantry(
        val pantry: BlockPos,
        val container: BlockPos,
        val rule: PantryRule,
        val item: ItemKind,
        val count: Int,
    ) : Arrival

    /**
     * Wear a piece of gear from the station, as the [rule] asks.
     */
    data class Wear(
        val station: BlockPos,
        val rule: Uniform,
        val item: ItemKind,
    ) : Arrival

    /**
     * An add-on's arrival, identified by [key]; [reach] is how close the
     * bot has to get.
     */
    data class AddOn(val key: Any, val reach: Double = 3.0) : Arrival
}
