package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared app state and pollers.
 */
object Core {

    /**
     * Must be assigned before polling starts. Otherwise every call throws, and safe swallows it.
     */
    lateinit var api: Api

    /**
     * SupervisorJob keeps one failed poller from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val joinedRoom = MutableStateFlow<Room?>(null)
    private val activeContact = MutableStateFlow<Profile?>(null)

    /** Runs [block] and swallows any exception it throws. */
    private suspend inline fun safe(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
        }
    }

    private fun startPolling(gen: Int) {
        scope.launch {
            // Runs only while pollingGen == gen; a newer generation ends this loop.
            while (pollingGen == gen) {
                var slept = 0
                // Sleeps 4000 ms in 400 ms steps, so a generation change ends the wait within
                // about 400 ms.
                while (slept < 4000 && pollingGen == gen) {
                    delay(400); slept += 400        // interruptible sleep
                }
                if (pollingGen != gen) return@launch  // this loop was superseded during the sleep
                safe { api.heartbeat() }
                safe { pollCalls() }
                safe { pollEvents() }
                // Read once, so the null check and the id come from the same room.
                val jr = joinedRoom.value
                if (jr != null) safe { api.pingRoomPresence(jr.id) }
                safe { pollPttIncoming() }
                safe { preparePtt() }
            }
        }
    }

    /** The full refresh: presence, calls, rooms, feeds, contacts, friend requests and PTT. */
    internal suspend fun fullRefresh() {
        safe { api.heartbeat() }         // own activity first
        safe { pollEvents() }
        safe { pollCalls() }
        joinedRoom.value?.let { rm -> safe { api.pingRoomPresence(rm.id) } }
        safe { loadRooms() }
        if (joinedRoom.value != null) safe { loadRoomFeed(initial = false) }
        if (activeContact.value != null) safe { loadDmFeed(initial = false) }
        safe { loadContacts() }
        safe { loadFriendRequests() }
        safe { pollPttIncoming() }
        safe { preparePtt() }
    }

}
