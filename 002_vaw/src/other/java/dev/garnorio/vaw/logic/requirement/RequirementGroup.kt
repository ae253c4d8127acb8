package dev.garnorio.vaw.logic.requirement

/**
 * One line of the pouch: the alternatives and how to count them.
 *
 * By default a member is needed once per use and stocked up to that same count; [perUse] and [max] raise these.
 */
public data class RequirementGroup(
    val kind: GroupKind,
    val mandatory: Boolean,
    /**
     * Each inner list is one alternative ([GroupKind.EXCLUSIVE_SETS] may hold several; the rest hold exactly one).
     */
    public val sets: List<List<ItemRef>>,
    /** The item shown for the group; never a tag. */
    public val icon: ItemRef? = null,
    public val perUse: Map<ItemRef, Int> = emptyMap(),
    public val max: Map<ItemRef, Int> = emptyMap(),
    /** Members to keep the last one of; each must be a member of the group. */
    public val keepLast: Set<ItemRef> = emptySet(),
) {
    init {
        require(sets.isNotEmpty() && sets.all { it.isNotEmpty() }) { "a requirement group needs non-empty members" }
        require(kind == GroupKind.EXCLUSIVE_SETS || sets.size == 1) { "only exclusive_sets may hold more than one set" }
        require(icon == null || !icon.isTag) { "a group icon must be an item, not a tag" }
        require(perUse.values.all { it > 0 }) { "per_use must be positive" }
        // A member without a per-use entry counts as one, so any max of zero is rejected.
        require(max.all { it.value >= perUse(it.key) }) { "max may not be below per_use" }
        // Membership is checked across every alternative, not just one set.
        require(keepLast.all { it in sets.flatten() }) { "keep_last may only name members" }
    }

    /** The members of a group with a single alternative. */
    public val members: List<ItemRef> get() = sets.single()

    /** Every member across the alternatives, without repeats. */
    public val allMembers: List<ItemRef> get() = sets.flatten().distinct()

    /**
     * Absent members default to one per use.
     */
    public fun perUse(member: ItemRef): Int = perUse[member] ?: 1

    /**
     * With per use 2 and max 10, stocked at 6 (10 / 2 + 1). With no max, stock is 2 and stocked at
     * stays 2.
     */
    public fun stockTo(member: ItemRef): Int = max[member] ?: perUse(member)

    /**
     * The stock a member counts as stocked at: above the bottom half of its bracket, and never less than one use.
     */
    public fun stockedAt(member: ItemRef): Int = maxOf(perUse(member), stockTo(member) / 2 + 1)

    public fun keepsLast(member: ItemRef): Boolean = member in keepLast
}
