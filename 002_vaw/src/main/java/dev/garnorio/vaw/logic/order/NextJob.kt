package dev.garnorio.vaw.logic.order

/** What a worker does next. */
sealed interface NextJob {

    /** Serve [order]. */
    data class Serve(val order: Order) : NextJob

    /** Restock. */
    data object Restock : NextJob
}
