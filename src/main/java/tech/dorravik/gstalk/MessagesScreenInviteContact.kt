/*
 * Invites this profile into a call by handing it to Core.inviteToCall.
 */
package tech.dorravik.gstalk

@JvmName("inviteContactFromMessagesScreen")
suspend fun Profile.inviteContact() {
    Core.inviteToCall(this)
}
