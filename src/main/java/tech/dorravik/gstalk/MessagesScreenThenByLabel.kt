/*
 * Keeps the primary profile order and breaks its ties by label, ignoring case. So "amy" sorts
 * before "Zed", even though 'Z' comes before 'a' in a raw comparison.
 */
package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

internal class MessagesScreenThenByLabel(private val primaryOrder: Comparator<Profile>) : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int {
        val primary = primaryOrder.compare(a, b)
        return if (primary != 0) primary else compareValues(
            a.label.lowercase(),
            b.label.lowercase()
        )
    }
}
