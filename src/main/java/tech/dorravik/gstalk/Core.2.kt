package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Core {
    lateinit var api: Api
    lateinit var voice: Voice

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs a
     * launch at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- state ----
    val me = MutableStateFlow<Profile?>(null)
    val rooms = MutableStateFlow<List<Room>>(emptyList())
    val joinedRoom = MutableStateFlow<Room?>(null)
    val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    val contacts = MutableStateFlow<List<Profile>>(emptyList())
    val friendRequests = MutableStateFlow(FriendRequests())
    val activeContact = MutableStateFlow<Profile?>(null)
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationPreviews = MutableStateFlow<Map<String, ConversationPreview>>(emptyMap())
    private val pttContact = MutableStateFlow<Profile?>(null)
    private val dmFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    private val call = MutableStateFlow<Call?>(null)
    private val callConnected = MutableStateFlow(false)
    private val callMuted = MutableStateFlow(false)
    private val pttTransmitting = MutableStateFlow(false)
    private val pttWaiting = MutableStateFlow(false)
    private val pttIncomingFrom = MutableStateFlow<String?>(null)
    private val recording = MutableStateFlow(false)
    private val realtimeConnected = MutableStateFlow(false)
    /**
     * One buffer slot lets tryEmit hand the logout reason to a collector without suspending. With
     * no collector and no replay, the reason is dropped.
     */
    private val loggedOut = MutableSharedFlow<String?>(extraBufferCapacity = 1)

    private val dmDrafts = mutableMapOf<String, String>()
    private val audioSpeeds = mutableMapOf<String, Float>()

    private var inboxSupported = false

    // ---- transient state ----
    internal var sessionGen = 0
    private var typingSendJob: Job? = null
    internal var typingExpiryJob: Job? = null
    private var peerTypingKeys: Int = -1
    internal val pendingTypingKeys: MutableMap<String, Int> = LinkedHashMap()
    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0
    private var lastDmId = 0
    private var lastNoteId = 0
    private var lastAudioItem: FeedItem? = null
    private var lastEventId: Int? = null

    private var friendRequestsInitialized = false

    private var inboxMessageId = 0
    private var inboxNoteId = 0

    // The peer a PTT session is being prepared for.
    internal var preparedPttPeer: String? = null

    @Volatile
    internal var pttHeld = false
    private var pttIncomingKey: String? = null
    private var pttIncomingPeer: String? = null
    internal var pttStartSounded = false

    private var pttQueueJob: Job? = null
    private var pttRenewJob: Job? = null

    // ---- lifecycle ----

    private suspend fun startSession() {
        me.value = api.me()

        // New session generation, handed to the realtime and polling loops below.
        val gen = ++sessionGen

        GsService.start(app)
        refreshServiceNotification()

        try { api.heartbeat() } catch (e: Exception) { }
        // Stamp the event cursor before polling starts.
        try { lastEventId = api.events(null).first } catch (e: Exception) { }

        // Reset the inbox cursors for the new session.
        inboxMessageId = -1
        inboxNoteId = -1
        inboxSupported = true

        // Only this inbox check is guarded. If any of the three loads below throws, the realtime
        // and polling loops are never started.
        try { checkInbox() } catch (e: Exception) { }
        loadRooms()
        loadContacts()
        loadFriendRequests()

        startRealtime(gen)
        startPolling(gen)
    }

    /**
     * Each teardown step has its own try, so one failing call does not skip the rest. Local state
     * is cleared even if the server logout fails.
     */
    suspend fun logout(reason: String? = null) {
        // Invalidate the session first.
        ++sessionGen
        realtimeConnected.value = false
        // Release PTT, end any live call and leave voice and the room before the server logout.
        try { if (pttTransmitting.value || pttWaiting.value) releasePtt() } catch (e: Exception) { }
        try { voice.pttLeave() } catch (e: Exception) { }
        try {
            call.value?.let { c ->
                val action = if (c.state == "ringing") {
                    // A ringing call is declined only by its callee. The caller, or anyone on a
                    // connected call, ends it.
                    if (c.calleeId == me.value?.id) "decline" else "end"
                } else "end"
                api.callAction(c.id, action)
            }
        } catch (e: Exception) { }
        try { voice.leave() } catch (e: Exception) { }
        // Room presence is left only when a room is joined.
        try { if (joinedRoom.value != null) api.leaveRoomPresence() } catch (e: Exception) { }
        try { api.goOffline() } catch (e: Exception) { }
        stopRing()
        try { api.logout() } catch (e: Exception) { }
        clearState()
        notifier.cancelAll()
        GsService.stop(app)
        loggedOut.tryEmit(reason)
    }

    /**
     * Logout forced from outside the user's action: leave voice, drop the stored session
     * locally without server calls, and surface the reason in a notice.
     */
    internal suspend fun forcedLogout(reason: String) {
        // Returns when neither a token nor a profile is held, so there is nothing to tear down or
        // notify.
        if (!api.isAuthenticated && me.value == null) return
        ++sessionGen
        try { voice.leave() } catch (e: Exception) { }
        try { voice.pttLeave() } catch (e: Exception) { }
        stopRing()
        // Clearing both the token and the saved session keeps the next start from resuming this
        // one.
        api.accessToken = null
        prefs.saveSession(null, null)
        clearState()
        notifier.cancelAll()
        notifier.notice("GS Talk", reason)
        GsService.stop(app)
        loggedOut.tryEmit(reason)
    }

    internal fun clearState() {
        // This runs before the state is reset, while the recording flag is still true.
        if (recording.value) cancelRecording()
        conversationPreviews.value = emptyMap()
        unread.value = emptyMap()
        dmDrafts.clear()
        lastAudioItem = null
        audioSpeeds.clear()
        typingSendJob?.cancel()
        typingExpiryJob?.cancel()
        pendingTypingKeys.clear()
        peerTypingKeys = -1
        me.value = null
        rooms.value = emptyList()
        joinedRoom.value = null
        roomFeed.value = emptyList()
        contacts.value = emptyList()
        activeContact.value = null
        pttContact.value = null
        dmFeed.value = emptyList()
        friendRequests.value = FriendRequests()
        friendRequestsInitialized = false
        // Tear down the PTT queue and reset every PTT flag.
        pttQueueJob?.cancel(); pttQueueJob = null
        preparedPttPeer = null
        pttHeld = false
        pttIncomingKey = null
        pttIncomingPeer = null
        pttStartSounded = false
        pttRenewJob?.cancel(); pttRenewJob = null
        call.value = null
        callConnected.value = false
        callMuted.value = false
        pttTransmitting.value = false
        pttWaiting.value = false
        pttIncomingFrom.value = null
        // Only the feed cursors go back to zero. startSession sets lastEventId and the inbox
        // cursors anew.
        lastRoomMsgId = 0; lastRoomRecId = 0; lastDmId = 0; lastNoteId = 0
    }

    /**
     * This returns at once and does not log out, so the stored session stays.
     */
    fun quitApp() {
        scope.launch {
            try { voice.leave() } catch (e: Exception) { }
            GsService.stop(app)
        }
    }
}
