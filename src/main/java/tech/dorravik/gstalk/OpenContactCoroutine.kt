package tech.dorravik.gstalk

import java.util.concurrent.CancellationException

class OpenContactCoroutine(private val id: String, private val activity: MainActivity) {
    suspend fun run() {
        // A failed refresh still searches the contacts already loaded; a closed screen opens nothing.
        try { Core.loadContacts() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        // No conversation opens if no loaded contact has this id.
        Core.contacts.value.firstOrNull { it.id == id }?.let { activity.openConversation(it) }
    }
}
