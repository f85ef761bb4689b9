/*
 * Forwards a PTT button release to Core.releasePtt, like releasePttKey.
 */
package tech.dorravik.gstalk

suspend fun releasePttButton() = Core.releasePtt()
