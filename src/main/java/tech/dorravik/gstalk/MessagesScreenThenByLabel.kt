package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

internal class MessagesScreenThenByLabel<T>(private val thenBy: Comparator<Profile>) : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int {
        // Label only breaks ties; lowercase makes "Bob" and "bob" compare equal.
        val primary = thenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(
            a.label.lowercase(),
            b.label.lowercase()
        )
    }
}
