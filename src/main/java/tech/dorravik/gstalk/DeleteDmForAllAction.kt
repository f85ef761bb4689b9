/*
 * Deletes a direct message by delegating to Core.deleteDm with the flag set to true.
 */
package tech.dorravik.gstalk

internal suspend fun deleteDmForAllAction(message: Message) = Core.deleteDm(message, true)
