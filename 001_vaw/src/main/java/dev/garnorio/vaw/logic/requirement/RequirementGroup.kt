package dev.garnorio.vaw.logic.requirement

/**
 * One entry of the config's `requirements` list.
 *
 * Member order is the source's own order.
 *
 * [perUse] is keyed by member; a member not among the keys reads as ×1.
 *
 * [icon], when set, must be an item rather than a tag.
 *
 * [max] is the amount a member is stocked to; it may not be below the
 * member's per-use amount.
 *
 * [keepLast], [neverOrdered] and [alwaysOrdered] may only name members, and
 * no member is both never ordered and always ordered.
 *
 * [neededWith] lists the items of which the shelf must hold at least one for
 * the group to apply.
 */
data class RequirementGroup(
    val kind: GroupKind,
    val mandatory: Boolean,
    val sets: List<List<ItemRef>>,
    val icon: ItemRef? = null,
    val perUse: Map<ItemRef, Int> = emptyMap(),
    val max: Map<ItemRef, Int> = emptyMap(),
    val keepLast: Set<ItemRef> = emptySet(),
    val neededWith: List<ItemRef> = emptyList(),
    val neverOrdered: Set<ItemRef> = emptySet(),
    val suppliedBy: Set<String> = emptySet(),
    val alwaysOrdered: Set<ItemRef> = emptySet(),
) {
    init {
        // This also keeps single() and flatten() from ever seeing an empty set.
        require(sets.isNotEmpty() && sets.all { it.isNotEmpty() }) {
            "a requirement group needs non-empty members"
        }
        // members calls sets.single(), so this check keeps members from throwing for any kind
        // other than exclusive_sets.
        require(kind == GroupKind.EXCLUSIVE_SETS || sets.size == 1) {
            "only exclusive_sets may hold more than one set"
        }
        // The icon has to be a concrete item, not a tag.
        require(icon == null || !icon.isTag) {
            "a group icon must be an item, not a tag"
        }
        // Because zero and negative per-use amounts are rejected, stockTo never returns less than
        // 1.
        require(perUse.values.all { it > 0 }) { "per_use must be positive" }
        // perUse(member) falls back to 1, so a max entry for a member without a per_use entry must
        // be at least 1. With per_use A=3, max A=2 is rejected, and max B=0 is rejected because B
        // reads as ×1.
        require(max.all { (member, count) -> count >= perUse(member) }) {
            "max may not be below per_use"
        }
        // These may only name members of the group's sets.
        val flat = sets.flatten()
        require(keepLast.all { it in flat }) { "keep_last may only name members" }
        require(neverOrdered.all { it in flat }) { "never_ordered may only name members" }
        require(alwaysOrdered.all { it in flat }) { "always_ordered may only name members" }
        require(alwaysOrdered.none { it in neverOrdered }) {
            "a member is never_ordered or always_ordered, not both"
        }
    }

    /** The only set; fails when the group holds more than one. */
    val members: List<ItemRef> get() = sets.single()

    /** Every member, de-duplicated, in source order. */
    val allMembers: List<ItemRef> get() = sets.flatten().distinct()

    /** Amount of [member] used per use; 1 when it is not listed. */
    fun perUse(member: ItemRef): Int = perUse[member] ?: 1

    /** Amount a member is stocked to: its [max], else its per-use amount. */
    fun stockTo(member: ItemRef): Int = max[member] ?: perUse(member)

    /** Whether [member] is listed in [keepLast]. */
    fun keepsLast(member: ItemRef): Boolean = member in keepLast

    /**
     * Whether this group applies to [shelf].
     *
     * A group with no `needed_with` applies unconditionally. One with
     * conditions applies when the shelf has *any* of them.
     */
    fun appliesTo(shelf: ShelfContents): Boolean =
        neededWith.isEmpty() || neededWith.any { shelf.has(it) }
}
