/*
 * Starts a call with the profile through Core.startCall, passing true as its flag.
 */
package tech.dorravik.gstalk

internal suspend fun videoCallAction(profile: Profile) = Core.startCall(profile, true)
