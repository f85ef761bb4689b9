package tech.dorravik.gstalk

class OpenContactCoroutine(private val id: String, private val activity: MainActivity) {
    suspend fun run() {
        // A failed refresh still searches the contacts already loaded.
        try { Core.loadContacts() } catch (e: Exception) {}
        // No conversation opens if no loaded contact has this id.
        Core.contacts.value.firstOrNull { it.id == id }?.let { activity.openConversation(it) }
    }
}
