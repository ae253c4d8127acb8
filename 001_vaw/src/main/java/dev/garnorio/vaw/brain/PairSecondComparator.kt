/*
 * Orders pairs by their Int second value alone, ignoring the first.
 */
package dev.garnorio.vaw.brain

internal class PairSecondComparator : Comparator<Pair<*, Int>> {

    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int =
        compareValues(a.second, b.second)
}
