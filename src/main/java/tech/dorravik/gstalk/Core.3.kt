package tech.dorravik.gstalk

import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Core {
    private var lastAudioItem: FeedItem? = null

    // Poll cursors.
    private var lastDmId = 0
    private var lastEventId: Int? = null
    private var lastNoteId = 0
    private var lastReadSent = 0
    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0

    internal var typingExpiryJob: Job? = null
    private var typingSendJob: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val joinedRoom = MutableStateFlow<Room?>(null)

    private val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())

    private val activeContact = MutableStateFlow<Profile?>(null)

    private val dmState = MutableStateFlow<DmState?>(null)
    private val replyTo = MutableStateFlow<Message?>(null)
    private val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val conversationPreviews = MutableStateFlow<Map<String, ConversationPreview>>(emptyMap())
    private var lastDmMsgs: List<Message> = emptyList()
    private var lastDmNotes: List<VoiceNote> = emptyList()
    private var dmRevision = -1
    internal val pendingTypingKeys: MutableMap<String, Int> = LinkedHashMap()
    private var peerTypingKeys = -1

    private lateinit var dmFeed: MutableStateFlow<List<FeedItem>>
    private lateinit var recording: MutableStateFlow<Boolean>
    private lateinit var musicChanged: MutableSharedFlow<Unit>
    internal var realtimeSupported = false
    internal lateinit var refreshGate: Mutex

    private lateinit var dmDrafts: MutableMap<String, String>
    private lateinit var audioSpeeds: MutableMap<String, Float>

    // A new, valid history epoch wipes all cached history, drafts and poll cursors.
    internal fun applyHistoryEpoch(epoch: String?) {
        // A blank epoch or the one already stored is a no-op, so repeating the same epoch never
        // wipes twice.
        if (epoch.isNullOrBlank() || epoch == prefs.historyEpoch) return
        // A value that does not parse as a UUID is ignored: nothing is cleared and the stored
        // epoch stays.
        try {
            UUID.fromString(epoch)
        } catch (e: IllegalArgumentException) {
            return
        }
        media.clearHistoryCache()
        recording.value = false
        roomFeed.value = emptyList()
        dmFeed.value = emptyList()
        lastDmMsgs = emptyList()
        lastDmNotes = emptyList()
        dmState.value = null
        replyTo.value = null
        conversationPreviews.value = emptyMap()
        unread.value = emptyMap()
        dmDrafts.clear()
        lastAudioItem = null
        audioSpeeds.clear()
        typingSendJob?.cancel()
        typingExpiryJob?.cancel()
        pendingTypingKeys.clear()
        // The sentinels go back to their declared starting values, so the next polls begin as on a
        // fresh start.
        peerTypingKeys = -1
        lastRoomMsgId = 0
        lastRoomRecId = 0
        lastDmId = 0
        lastNoteId = 0
        lastReadSent = 0
        dmRevision = -1
        lastEventId = null
        // The epoch is stored last, so if any step above throws, the next call with the same epoch
        // runs the wipe again.
        prefs.historyEpoch = epoch
    }

    private fun startRealtime(gen: Int) {
        realtimeSupported = true
        scope.launch { startRealtimeWorker(gen) }
    }

    internal suspend fun applyTopics(topics: List<String>, roomIds: List<String>) {
        val all = "all" in topics
        val activeRoom = joinedRoom.value?.id
        // Fired before taking the lock so it is not held up by refreshes; an empty roomIds applies
        // to every room.
        if (all || ("music" in topics && (roomIds.isEmpty() || activeRoom in roomIds))) {
            musicChanged.tryEmit(Unit)
        }
        refreshGate.withLock {
            // Each call has its own catch so one failure does not skip the remaining topics.
            if (all || "dm" in topics) try { checkInbox() } catch (e: Exception) {}
            if (all) {
                // Includes the per-topic refreshes below, so return to avoid running them twice.
                fullRefresh()
                return
            }
            // Otherwise refresh only the named topics.
            if ("events" in topics) try { pollEvents() } catch (e: Exception) {}
            if ("calls" in topics) try { pollCalls() } catch (e: Exception) {}
            if ("ptt" in topics) try { pollPttIncoming() } catch (e: Exception) {}
            if ("room" in topics && activeRoom != null) try { loadRoomFeed(false) } catch (e: Exception) {}
            if ("rooms" in topics) try { loadRooms() } catch (e: Exception) {}
            if ("dm" in topics && activeContact.value != null) {
                try { loadDmFeed(false) } catch (e: Exception) {}
                try { refreshDmState() } catch (e: Exception) {}
            }
            if ("typing" in topics && activeContact.value != null) {
                try { refreshDmState() } catch (e: Exception) {}
            }
            if ("contacts" in topics || "dm" in topics) try { loadContacts() } catch (e: Exception) {}
            if ("contacts" in topics || "friends" in topics) try { loadFriendRequests() } catch (e: Exception) {}
        }
    }
}
