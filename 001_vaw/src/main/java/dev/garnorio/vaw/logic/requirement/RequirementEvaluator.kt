package dev.garnorio.vaw.logic.requirement

object RequirementEvaluator {
    fun evaluate(set: RequirementSet, shelf: ShelfContents): RequirementStatus {
        val applicable = set.groups.filter { it.appliesTo(shelf) }
        val mandatory = applicable.filter { it.mandatory }
        val optional = applicable.filter { !it.mandatory }

        // Spent items count only when no mandatory item is absent, and optional groups only when
        // mandatory ones have nothing spent, so one missing item always outranks spent ones.
        val missing = mandatory
            .flatMap { missingFrom(it, shelf) }
            .ifEmpty { mandatory.flatMap { spent(it, shelf) } }
            .ifEmpty { optional.flatMap { spent(it, shelf) } }
            .distinct()

        // One distinct item names the block (for example only "a" missing gives Blocked(a)); two
        // or more give the generic block.
        return when (missing.size) {
            0 -> RequirementStatus.Satisfied
            1 -> RequirementStatus.Blocked(missing.single())
            else -> RequirementStatus.BlockedGeneric
        }
    }

    // Items a group wants ordered while the shelf lacks them: the absent always-ordered items,
    // plus, for mandatory groups, what its kind still needs. Never-ordered items are dropped.
    fun wantedWhenAbsent(group: RequirementGroup, shelf: ShelfContents): List<ItemRef> {
        if (!group.appliesTo(shelf)) return emptyList()
        val always = group.alwaysOrdered.filterNot { shelf.has(it) }

        if (!group.mandatory) return always
        val wanted = when (group.kind) {
            // Everything it needs and the shelf doesn't hold.
            GroupKind.ALL_OF -> group.members.filterNot { shelf.has(it) }
            // One is enough, and every absent alternative is equally worth trying.
            GroupKind.ONE_OF ->
                if (group.members.any { shelf.has(it) }) emptyList() else group.members
            // Nothing is ordered for this kind, although evaluation reports all its members as
            // missing when none is present.
            GroupKind.AT_LEAST_ONE_OF_ALL -> emptyList()
            GroupKind.EXCLUSIVE_SETS -> wantedFromExclusiveSets(group.sets, shelf)
        }
        // Never-ordered items are removed after merging, so they are dropped even when also
        // always-ordered.
        return (wanted + always).distinct().filterNot { it in group.neverOrdered }
    }

    // A ONE_OF group yields a single list of interchangeable items; other groups yield
    // one list per wanted item.
    fun wantedAlternatives(group: RequirementGroup, shelf: ShelfContents): List<List<ItemRef>> {
        val wanted = wantedWhenAbsent(group, shelf)
        if (wanted.isEmpty()) return emptyList()
        return if (group.kind == GroupKind.ONE_OF) listOf(wanted) else wanted.map { listOf(it) }
    }

    // Spent items of the group's keep-last members; for exclusive sets only the chosen set counts.
    private fun spent(group: RequirementGroup, shelf: ShelfContents): List<ItemRef> {
        if (group.keepLast.isEmpty()) return emptyList()
        val members = if (group.kind == GroupKind.EXCLUSIVE_SETS) {
            // Without a chosen set no spent items are reported.
            chooseSet(group.sets, shelf).set?.let { group.sets[it] } ?: emptyList()
        } else {
            group.allMembers
        }
        return members.filter { group.keepsLast(it) }.flatMap { shelf.spent(it) }
    }

    private fun missingFrom(group: RequirementGroup, shelf: ShelfContents): List<ItemRef> =
        when (group.kind) {
            GroupKind.ALL_OF -> group.members.filterNot { shelf.has(it) }
            // Prefer the visual representative if present
            GroupKind.ONE_OF -> {
                if (group.members.any { shelf.has(it) }) emptyList()
                else listOf(group.icon ?: group.members.first())
            }
            GroupKind.AT_LEAST_ONE_OF_ALL ->
                if (group.members.any { shelf.has(it) }) emptyList() else group.members
            GroupKind.EXCLUSIVE_SETS -> missingFromExclusiveSets(group.sets, shelf)
        }

    fun namedSet(group: RequirementGroup, shelf: ShelfContents): Int? =
        if (group.kind == GroupKind.EXCLUSIVE_SETS) chooseSet(group.sets, shelf).set else null

    private fun missingFromExclusiveSets(sets: List<List<ItemRef>>, shelf: ShelfContents): List<ItemRef> =
        chooseSet(sets, shelf).missing

    private fun wantedFromExclusiveSets(sets: List<List<ItemRef>>, shelf: ShelfContents): List<ItemRef> {
        val choice = chooseSet(sets, shelf)
        // Items are wanted only for a chosen set, so a tie orders nothing even though evaluation
        // still reports the tied sets' missing items.
        return if (choice.set != null) choice.missing else emptyList()
    }

    private class SetChoice(val set: Int?, val missing: List<ItemRef>)

    // Picks the set the shelf is closest to. A complete set wins outright. Otherwise sets
    // sharing items with the shelf are preferred, narrowed to those holding an item unique to
    // them, then to the fewest missing items and the smallest size. Without a single winner
    // the set stays null and the missing items of all tied sets are reported.
    private fun chooseSet(sets: List<List<ItemRef>>, shelf: ShelfContents): SetChoice {
        val missingPerSet = sets.map { set -> set.filterNot { shelf.has(it) } }
        /**
         * A complete set wins before any other rule, and the lowest index wins among complete
         * sets.
         */
        missingPerSet.indexOfFirst { it.isEmpty() }
            .takeIf { it >= 0 }
            ?.let { return SetChoice(it, emptyList()) }

        val sharing = sets.indices.filter { i -> sets[i].any { shelf.has(it) } }
        val candidates = sharing.ifEmpty { sets.indices.toList() }
        // Sets holding an item on the shelf that no other set contains.
        val committed = candidates.filter { i ->
            sets[i].any { item -> shelf.has(item) && sets.indices.none { j -> j != i && item in sets[j] } }
        }
        /**
         * Committed sets replace the candidates only when they narrow them: with three candidates,
         * one or two committed sets are kept, but zero or all three leave every candidate in play.
         */
        val chosen = if (committed.size in 1 until candidates.size) committed else candidates

        val fewest = chosen.minOf { missingPerSet[it].size }
        val closest = chosen.filter { missingPerSet[it].size == fewest }
        val smallest = closest.minOf { sets[it].size }
        val winner = closest.filter { sets[it].size == smallest }.singleOrNull()

        /**
         * When every closest set lacks the same single item, that item is reported even if no set
         * wins.
         */
        if (fewest == 1) {
            // A single item missing from every closest set settles them all.
            val common = missingPerSet[closest.first()]
                .firstOrNull { item -> closest.all { item in missingPerSet[it] } }
            if (common != null) return SetChoice(winner, listOf(common))
        }
        if (winner == null) {
            val missing = closest
                .filter { sets[it].size == smallest }
                .flatMap { missingPerSet[it] }
                .distinct()
            return SetChoice(null, missing)
        }
        return SetChoice(winner, missingPerSet[winner])
    }
}
