/*
 * Stops recording and sends the result via Core.
 */
package tech.dorravik.gstalk

internal suspend fun stopRecordingAction() = Core.stopRecordingAndSend()
