/*
 * Orders pairs by their String first element alone, ignoring the second value.
 */
package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

class PairFirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        compareValues(a.first, b.first)
}
