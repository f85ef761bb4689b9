/*
 * Unpins by passing null when the message is already pinned, and otherwise pins this message.
 */
package tech.dorravik.gstalk

internal suspend fun pinDmAction(pinned: Boolean, message: Message) = Core.pinDm(if (pinned) null else message)
