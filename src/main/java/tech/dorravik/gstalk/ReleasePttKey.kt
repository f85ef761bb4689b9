/*
 * Forwards a PTT key release to Core.releasePtt, like releasePttButton.
 */
package tech.dorravik.gstalk

suspend fun releasePttKey() = Core.releasePtt()
