/*
 * Starts a call to the given profile through Core.startCall. It takes no MessagesScreen receiver.
 */
package tech.dorravik.gstalk

@JvmName("callContactFromMessagesScreen")
suspend fun callContact(profile: Profile) {
    Core.startCall(profile)
}
