package dev.garnorio.vaw.logic.order

/** Where a slice of a delivery is headed. */
sealed interface Destination {

    /** The villager's own shelf. */
    data object OwnShelf : Destination

    /** A customer's shelf, serving [order]. */
    data class Customer(val order: Order) : Destination

    /** Storage. */
    data object Storage : Destination

    /** Nowhere to send it yet; it stays with the carrier. */
    data object Hold : Destination
}
