package dev.garnorio.vaw.logic.requirement

/**
 * The block's full appetite for one slot: an AND of independent [groups]. The set knows nothing about counts,
 * inventories, or supply; it only holds the demand.
 */
data class RequirementSet(val groups: List<RequirementGroup>) {

    /**
     * The members [RequirementGroup.keepLast] marks across all groups, without duplicates.
     */
    val keptLast: List<ItemRef>
        get() = groups.flatMap { it.keepLast }.distinct()

    /**
     * This set with [member] moved out of its sole mandatory all-of group ("always keep one") and into the
     * at-least-one pool, which becomes mandatory. No-op unless both such a group and a pool exist.
     */
    fun makingOptional(member: ItemRef): RequirementSet {
        val alone = groups.firstOrNull {
            it.mandatory && it.kind == GroupKind.ALL_OF && it.members == listOf(member)
        } ?: return this
        val pool = groups.firstOrNull { it.kind == GroupKind.AT_LEAST_ONE_OF_ALL } ?: return this
        // Replace the pool in place, drop the solo group.
        val updated = groups.mapNotNull {
            when {
                // Identity, not data-class equality, so only the group found above is dropped,
                // even if an equal copy also exists.
                it === alone -> null
                // The member goes first, and any entry of it already in the pool is filtered out
                // so it appears once; the pool also becomes mandatory.
                it === pool -> it.copy(it.kind, true, listOf(listOf(member) + it.members.filter { m -> m != member }))
                else -> it
            }
        }
        return copy(groups = updated)
    }
}
