/*
 * Forwards the repeat-last-audio key action to Core.repeatLastAudio.
 */
package tech.dorravik.gstalk

suspend fun repeatLastAudioKey() = Core.repeatLastAudio()
