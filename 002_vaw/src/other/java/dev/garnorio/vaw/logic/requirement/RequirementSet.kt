package dev.garnorio.vaw.logic.requirement

/**
 * An ordered list of requirement groups.
 *
 * [keptLast] is every member named in any group's keep-last set, without repeats.
 */
public data class RequirementSet(val groups: List<RequirementGroup>) {

    public val keptLast: List<ItemRef> get() = groups.flatMap { it.keepLast }.distinct()

    /**
     * This set with [member] made optional: the mandatory all-of group asking for [member] alone is dropped, and the
     * at-least-one-of-all pool becomes mandatory with [member] moved to its front. Unchanged when either group is missing.
     */
    public fun makingOptional(member: ItemRef): RequirementSet {
        // members calls single(), which cannot throw here because an ALL_OF group always holds
        // exactly one set.
        val alone = groups.firstOrNull { it.mandatory && it.kind == GroupKind.ALL_OF && it.members == listOf(member) } ?: return this
        val pool = groups.firstOrNull { it.kind == GroupKind.AT_LEAST_ONE_OF_ALL } ?: return this
        val result = groups.mapNotNull {
            when {
                // Identity comparison drops only the group found, so an equal duplicate group
                // stays.
                it === alone -> null
                // The pool holds one set, so members is safe. Removing member first keeps it
                // listed once.
                it === pool -> it.copy(mandatory = true, sets = listOf(listOf(member) + it.members.filterNot { m -> m == member }))
                else -> it
            }
        }
        return copy(groups = result)
    }
}
