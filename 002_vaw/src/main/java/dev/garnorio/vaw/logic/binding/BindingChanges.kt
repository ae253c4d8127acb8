package dev.garnorio.vaw.logic.binding

/**
 * What a bind just changed relative to a slot's previous binding.
 */
data class BindingChanges(
    val shelfBound: Boolean,
    val chestsBound: List<BoundChest>,
    val standBound: Boolean = false,
) {
    /** True when something was actually (re)bound. */
    val any: Boolean get() = shelfBound || chestsBound.isNotEmpty() || standBound

    companion object {
        val NONE = BindingChanges(false, emptyList())

        /**
         * Diff two binding results. Only a bound result with a previous binding reports changes;
         * everything else reports none.
         */
        fun between(previous: Binding?, current: Binding): BindingChanges {
            // A first bind with no previous result reports nothing, even when it binds.
            if (previous == null || current !is Binding.Bound) return NONE
            // A previous result that is not Bound leaves before null, so the shelf, every chest
            // and any present stand all count as newly bound.
            val before = previous as? Binding.Bound
            return BindingChanges(
                shelfBound = before?.shelf != current.shelf,
                chestsBound = current.chests.filterNot { it in (before?.chests ?: emptyList()) },
                // A found stand that wasn't there before (or moved); an absent stand reports nothing.
                standBound = current.stand != null && before?.stand != current.stand,
            )
        }
    }
}
