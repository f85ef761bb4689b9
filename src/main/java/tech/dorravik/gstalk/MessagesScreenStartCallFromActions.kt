/*
 * Starts a call to this profile through Core.startCall. It does what callContact does, written as
 * an extension on Profile.
 */
package tech.dorravik.gstalk

@JvmName("startCallFromMessagesActions")
suspend fun Profile.startCallFromActions() {
    Core.startCall(this)
}
