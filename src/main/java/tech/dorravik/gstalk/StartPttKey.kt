/*
 * Forwards the push-to-talk key press to Core.startPtt.
 */
package tech.dorravik.gstalk

suspend fun startPttKey() = Core.startPtt()
