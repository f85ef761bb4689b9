package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

internal class MessagesScreenThenByOnline<T>(private val thenByDescending: Comparator<Profile>) : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int {
        val primary = thenByDescending.compare(a, b)
        // Reversed arguments put the larger online value first among ties.
        return if (primary != 0) primary else compareValues(b.online, a.online)
    }
}
