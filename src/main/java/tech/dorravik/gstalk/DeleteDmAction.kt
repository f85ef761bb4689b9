/*
 * Deletes a direct message by delegating to Core.deleteDm with the flag set to false.
 */
package tech.dorravik.gstalk

internal suspend fun deleteDmAction(message: Message) = Core.deleteDm(message, false)
