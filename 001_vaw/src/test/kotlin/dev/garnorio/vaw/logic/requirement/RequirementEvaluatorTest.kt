/*
 * Tests `RequirementEvaluator`, which reduces a shelf and a `RequirementSet` to a
 * `RequirementStatus` and works out which members a group still wants. Groups are checked for
 * consistency when they are built, and the malformed ones throw. `RequirementSet.makingOptional`
 * rewrites the groups when a member becomes optional. The items a, b and c are plain ids against
 * an empty catalog, so only exact matches count.
 */
package dev.garnorio.vaw.logic.requirement

import dev.garnorio.vaw.logic.TagCatalog
import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.shelf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class RequirementEvaluatorTest {
    private val catalog = TagCatalog()
    private val a = item("a")
    private val b = item("b")
    private val c = item("c")
    /**
     * The helper sets no caps or order flags, so only kind, mandatory and keep-last vary.
     */
    private fun group(kind: GroupKind, vararg sets: List<ItemRef>, mandatory: Boolean = true, keepLast: Set<ItemRef> = emptySet()) =
        RequirementGroup(kind, mandatory, sets.toList(), keepLast = keepLast)
    /**
     * Each pair in `on` becomes one stack on the evaluated shelf.
     */
    private fun evaluate(vararg groups: RequirementGroup, on: List<Pair<String, Int>>) =
        RequirementEvaluator.evaluate(RequirementSet(groups.toList()), shelf(catalog, *on.toTypedArray()))

    @Test
    fun `a shelf missing one item names it, missing several is generic`() {
        assertEquals(RequirementStatus.Satisfied, evaluate(group(GroupKind.ALL_OF, listOf(a, b)), on = listOf("a" to 1, "b" to 1)))
        // With exactly one member missing, the status names it.
        assertEquals(RequirementStatus.Blocked(b), evaluate(group(GroupKind.ALL_OF, listOf(a, b)), on = listOf("a" to 1)))
        // With two members missing, the status is `BlockedGeneric` instead of naming one.
        assertEquals(RequirementStatus.BlockedGeneric, evaluate(group(GroupKind.ALL_OF, listOf(a, b)), on = emptyList()))
        // ONE_OF names its icon, or its first member.
        assertEquals(RequirementStatus.Blocked(a), evaluate(group(GroupKind.ONE_OF, listOf(a, b)), on = emptyList()))
        assertEquals(RequirementStatus.Satisfied, evaluate(group(GroupKind.ONE_OF, listOf(a, b)), on = listOf("b" to 2)))
        // An optional group never blocks, even with nothing on the shelf.
        assertEquals(RequirementStatus.Satisfied, evaluate(group(GroupKind.ALL_OF, listOf(a, b), mandatory = false), on = emptyList()))
    }

    @Test
    fun `a spent keep-last item blocks, but a missing one outranks it`() {
        val kept = group(GroupKind.ALL_OF, listOf(a), keepLast = setOf(a))
        // A keep-last member holding only 1 blocks, because the last one is not used. At 2 it is
        // satisfied.
        assertEquals(RequirementStatus.Blocked(a), evaluate(kept, on = listOf("a" to 1)))
        assertEquals(RequirementStatus.Satisfied, evaluate(kept, on = listOf("a" to 2)))
        // The missing b from another group is reported instead of the spent a.
        assertEquals(RequirementStatus.Blocked(b), evaluate(kept, group(GroupKind.ALL_OF, listOf(b)), on = listOf("a" to 1)))
    }

    @Test
    fun `exclusive sets follow the set the shelf is closest to`() {
        val sets = group(GroupKind.EXCLUSIVE_SETS, listOf(a, b), listOf(c))
        assertEquals(RequirementStatus.Satisfied, evaluate(sets, on = listOf("c" to 1)))
        // Holding a puts the shelf closest to the set {a, b}, so b is the missing member.
        assertEquals(RequirementStatus.Blocked(b), evaluate(sets, on = listOf("a" to 1)))
        val shelf = shelf(catalog, "a" to 1)
        assertEquals(listOf(b), RequirementEvaluator.wantedWhenAbsent(sets, shelf))
        // Index 0 is the {a, b} set the shelf is closest to.
        assertEquals(0, RequirementEvaluator.namedSet(sets, shelf))
        // With nothing on the shelf, the smaller set wins.
        assertEquals(listOf(c), RequirementEvaluator.wantedWhenAbsent(sets, shelf(catalog)))
    }

    @Test
    fun `one-of groups order all their alternatives as one choice, never-ordered members left out`() {
        val oneOf = RequirementGroup(GroupKind.ONE_OF, true, listOf(listOf(a, b, c)), neverOrdered = setOf(c))
        // The alternatives come back as one inner list, which means one choice, and c is dropped.
        assertEquals(listOf(listOf(a, b)), RequirementEvaluator.wantedAlternatives(oneOf, shelf(catalog)))
        val always = RequirementGroup(GroupKind.ALL_OF, false, listOf(listOf(a, b)), alwaysOrdered = setOf(b))
        // The group is optional, yet b is still wanted because it is always ordered.
        assertEquals(listOf(b), RequirementEvaluator.wantedWhenAbsent(always, shelf(catalog)))
        val conditional = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a)), neededWith = listOf(c))
        // a is needed only with c, and c is absent, so nothing is wanted.
        assertEquals(emptyList<ItemRef>(), RequirementEvaluator.wantedWhenAbsent(conditional, shelf(catalog)))
    }

    @Test
    fun `malformed groups are refused`() {
        // An ALL_OF group with two member sets is rejected.
        assertThrows(IllegalArgumentException::class.java) { RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a), listOf(b))) }
        assertThrows(IllegalArgumentException::class.java) { RequirementGroup(GroupKind.ALL_OF, true, listOf(emptyList())) }
        // The icon `ItemRef("t", true)` is not among the members, and the group is refused.
        assertThrows(IllegalArgumentException::class.java) { RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a)), icon = ItemRef("t", true)) }
        // A per-use amount of 3 above a max of 2 is refused.
        assertThrows(IllegalArgumentException::class.java) { RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a)), perUse = mapOf(a to 3), max = mapOf(a to 2)) }
        assertThrows(IllegalArgumentException::class.java) { RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a)), keepLast = setOf(b)) }
        // One member cannot be both never ordered and always ordered.
        assertThrows(IllegalArgumentException::class.java) {
            RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(a)), neverOrdered = setOf(a), alwaysOrdered = setOf(a))
        }
    }

    @Test
    fun `a lone kept member is moved into the pool, which becomes mandatory`() {
        val alone = group(GroupKind.ALL_OF, listOf(a))
        val pool = group(GroupKind.AT_LEAST_ONE_OF_ALL, listOf(b, a), mandatory = false)
        // Making a optional removes the lone ALL_OF group.
        val made = RequirementSet(listOf(alone, pool)).makingOptional(a)
        // The pool now lists a first, then b, and is mandatory (the helper's default).
        assertEquals(listOf(group(GroupKind.AT_LEAST_ONE_OF_ALL, listOf(a, b))), made.groups)
        // Without a pool to move into, the set is left unchanged.
        assertEquals(RequirementSet(listOf(alone)), RequirementSet(listOf(alone)).makingOptional(a))
    }
}
