/*
 * Wraps Core.openConversation for the given profile as a suspending call.
 */
package tech.dorravik.gstalk

class OpenConversationCoroutine(private val profile: Profile) {
    suspend fun run() {
        Core.openConversation(profile)
    }
}
