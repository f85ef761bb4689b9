/*
 * Edits a direct message by passing the message and its new text straight to Core.editDm.
 */
package tech.dorravik.gstalk

internal suspend fun editDmAction(message: Message, text: String) = Core.editDm(message, text)
