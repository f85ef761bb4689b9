/*
 * Toggles call mute while a call is connected, otherwise the microphone.
 */
package tech.dorravik.gstalk

suspend fun toggleMicKey() {
    if (Core.callConnected.value) Core.toggleCallMute() else Core.toggleMic()
}
