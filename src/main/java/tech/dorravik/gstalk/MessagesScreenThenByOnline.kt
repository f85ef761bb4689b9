/*
 * Keeps the primary profile order and breaks its ties by the online value. The arguments are
 * swapped (b before a), so the higher online value sorts first.
 */
package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

internal class MessagesScreenThenByOnline(private val primaryOrder: Comparator<Profile>) : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int {
        val primary = primaryOrder.compare(a, b)
        return if (primary != 0) primary else compareValues(b.online, a.online)
    }
}
