/*
 * Immutable state for one contact row, whose equality drives DmContacts diffing.
 */
package tech.dorravik.gstalk

data class DmContactRow(val peer: Profile, val preview: ConversationPreview?, val unread: Int, val selected: Boolean)
