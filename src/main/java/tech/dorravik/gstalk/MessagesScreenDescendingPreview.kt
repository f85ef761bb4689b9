/*
 * Sorts profiles by their preview's lastId, highest first, with a profile that has no preview
 * counted as 0. For example, lastId 9 sorts before 4.
 */
package tech.dorravik.gstalk

import kotlin.comparisons.compareValues

internal class MessagesScreenDescendingPreview(
    private val previews: Map<String, ConversationPreview>
) : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile): Int = compareValues(
        previews[b.id]?.lastId ?: 0,
        previews[a.id]?.lastId ?: 0
    )
}
