/*
 * Holds one roster member's id, name and whether they are speaking.
 */
package tech.dorravik.gstalk

data class RosterEntry(
    val id: String,
    val name: String,
    val speaking: Boolean,
)
