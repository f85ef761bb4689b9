/*
 * Keeps the signed-in session in one singleton: StateFlows and SharedFlows that screens observe,
 * plus the actions that reach the server through api and audio through voice, media and sounds.
 * init must run first, because every lateinit component is built there. login or resume then calls
 * startSession, which stamps cursors, loads rooms, contacts and friend requests, and starts the
 * realtime loop and the polling loop. Both loops carry a session generation, and logout increments
 * sessionGen so both loops and any in-flight PTT step notice they belong to an ended session.
 * Server-pushed refreshes go through applyTopics under refreshGate, PTT preparation, start and
 * stop are serialized by pttGate, and results reach the user through say.
 */
package tech.dorravik.gstalk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.NonCancellable
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Singleton holding all shared app state and the business logic.
 */
object Core {
    /**
     * Set once by init. The lateinit components below are also created there, so reading any of
     * them before init throws UninitializedPropertyAccessException.
     */
    lateinit var app: Context
    lateinit var prefs: Prefs
    lateinit var api: Api
    lateinit var sounds: Sounds
    lateinit var voice: Voice
    lateinit var media: Media
    lateinit var notifier: Notifier
    /**
     * Makes init run once per process; later calls return at once.
     */
    private var initialized = false
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs launched work on the main thread, starting at once when the caller is already on it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Session bookkeeping shared by the calls, PTT, typing and inbox logic.
    private var callTimerJob: Job? = null
    /**
     * Id of the call whose voice is being connected. connectCallVoice refuses a second concurrent
     * connect while it is set and clears it in finally.
     */
    private var connectingCall: String? = null
    /**
     * False until the first friend-request load of a session, so requests that already existed at
     * sign-in are not announced as new.
     */
    private var friendRequestsInitialized = false
    /**
     * Last item started through playAudio; repeatLastAudio replays it from the start.
     */
    private var lastAudioItem: FeedItem? = null
    /**
     * Highest direct-message id loaded for the open conversation; openConversation resets it to 0.
     */
    private var lastDmId = 0
    /**
     * Cursor passed to api.events. startSession stamps it before polling starts, so only later
     * events are announced. A new history epoch resets it to null.
     */
    private var lastEventId: Int? = null
    private var lastNoteId = 0
    /**
     * Newest peer message id already sent to markRead, so the same read pointer is not sent twice.
     */
    private var lastReadSent = 0
    /**
     * Highest room message and recording ids loaded for the joined room. loadRoomFeed fetches past
     * them, and switching rooms resets both to 0.
     */
    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0
    // The peer a PTT session is being prepared for.
    internal var preparedPttPeer: String? = null
    /**
     * Channel key and grant id from the last floor request. stopPttLocked passes them to
     * pttRelease and then clears them.
     */
    internal var pttChannel: String? = null
    internal var pttGrant: String? = null
    // Flag do hold atual: true enquanto o usuário segura pra falar.
    @Volatile
    internal var pttHeld = false
    // PTT de entrada anunciado pelo servidor: chave do canal e peer de origem.
    private var pttIncomingKey: String? = null
    private var pttIncomingPeer: String? = null
    /**
     * Jobs for the queued-floor wait and for grant renewal. releasePtt and clearState cancel both.
     */
    private var pttQueueJob: Job? = null
    private var pttRenewJob: Job? = null
    /**
     * Whether the start cue already played for this transmission, so activatePtt plays it once.
     * stopPttLocked also treats it as a sign that a transmission was active.
     */
    internal var pttStartSounded = false
    /**
     * Wall-clock milliseconds at which the current transmission became active.
     */
    internal var pttStarted = 0L
    /**
     * Contact the voice note being recorded is for. stopRecordingAndSend cancels instead of
     * sending if the open conversation no longer matches it.
     */
    internal var recordingPeer: String? = null
    /**
     * Job that starts the recorder; cancelRecording cancels it first.
     */
    private var recordingStart: Job? = null
    /**
     * Ring loop started by startRing; stopRing cancels it.
     */
    private var ringJob: Job? = null
    /**
     * Session generation. startSession increments it and hands the value to its loops, and logout
     * and forcedLogout increment it again. Long-running steps compare a captured value against it
     * to detect that their session has ended.
     */
    internal var sessionGen = 0
    /**
     * Started by refreshDmState while the peer is typing. Each new report cancels and restarts it,
     * and opening or closing a conversation cancels it.
     */
    internal var typingExpiryJob: Job? = null
    /**
     * Job that sends the pending key counts; typingNow keeps at most one running.
     */
    private var typingSendJob: Job? = null

    // ---------------- State ----------------
    val me = MutableStateFlow<Profile?>(null)
    val rooms = MutableStateFlow<List<Room>>(emptyList())
    val joinedRoom = MutableStateFlow<Room?>(null)
    val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    val contacts = MutableStateFlow<List<Profile>>(emptyList())
    val friendRequests = MutableStateFlow(FriendRequests())
    val activeContact = MutableStateFlow<Profile?>(null)
    /**
     * Typing, delivery and read state of the open conversation, as returned by api.dmState. dmText
     * reads its read and delivered pointers.
     */
    val dmState = MutableStateFlow<DmState?>(null)
    /**
     * Message being replied to. sendDm and sendFile attach its id and clear it only after a
     * successful send, so a failed send keeps the reply target.
     */
    val replyTo = MutableStateFlow<Message?>(null)
    /**
     * Unread counts keyed by peer id. loadContacts rebuilds them from the conversation list, and
     * markDmReadIfVisible zeroes the entry for the peer on screen.
     */
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationPreviews = MutableStateFlow<Map<String, ConversationPreview>>(emptyMap())
    /**
     * Set while the message list is on screen. Read receipts, forced-zero unread counts, the
     * dmOpen cue and starting a voice recording all depend on it.
     */
    @Volatile
    var messagesVisible = false
    /**
     * Raw messages and notes of the open conversation. Keeping them lets rebuildDmFeed redo the
     * status texts when only the read pointers move, without fetching again.
     */
    private var lastDmMsgs: List<Message> = emptyList()
    private var lastDmNotes: List<VoiceNote> = emptyList()
    /**
     * Last revision seen from dmState. The value -1 means none yet, so the first report only
     * records the revision.
     */
    private var dmRevision = -1
    /**
 * Own key presses per contact not yet put on the wire.
 */
    internal val pendingTypingKeys = mutableMapOf<String, Int>()
    // The keyboard is typing when the count moves, never when it is absolute.
    private var peerTypingKeys = -1
    /**
     * Serializes refreshDmState, so key-count and revision comparisons never interleave.
     */
    private val dmStateGate = Mutex()
    /**
     * Contact chosen on the Push to Talk tab; preparePtt and startPtt act on it.
     */
    val pttContact = MutableStateFlow<Profile?>(null)
    val dmFeed = MutableStateFlow<List<FeedItem>>(emptyList())

    /**
     * Call as last reported by the server, or null when there is none.
     */
    val call = MutableStateFlow<Call?>(null)
    val callConnected = MutableStateFlow(false)
    val callMuted = MutableStateFlow(false)
    /**
     * Seconds since the call connected, advanced once per second by the timer in connectCallVoice.
     */
    val callSeconds = MutableStateFlow(0)

    /**
     * pttWaiting is set on press and stays set through queuing until activatePtt or stopPttLocked
     * clears it. pttTransmitting is set only by activatePtt.
     */
    val pttTransmitting = MutableStateFlow(false)
    val pttWaiting = MutableStateFlow(false)
    /**
     * Display name of the peer whose PTT is being heard, or null when no incoming PTT is active.
     */
    val pttIncomingFrom = MutableStateFlow<String?>(null)
    val recording = MutableStateFlow(false)

    val realtimeConnected = MutableStateFlow(false)
    /** Non-null when the server requires an app update. */
    val updateRequired = MutableStateFlow<String?>(null)

    // Every phrase passed to say(), with its importance flag.
    val spoken = MutableSharedFlow<Spoken>(extraBufferCapacity = 64)

    /**
     * Signalled when the music of the joined room changes or when a full refresh is requested.
     * tryEmit drops the signal once 8 undelivered signals are buffered.
     */
    val musicChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    // Carries a message to show when the session ends.
    val loggedOut = MutableSharedFlow<String?>(extraBufferCapacity = 4)

    /**
     * Reset to true by startRealtime at each session start.
     */
    internal var realtimeSupported = true
    /**
     * Held by applyTopics for its whole refresh, so topic batches run one at a time.
     */
    internal val refreshGate = Mutex()
    // Accounts that were kicked or banned; their later server_leave is not announced.
    private val recentlyRemoved = HashSet<String>()
    // Rascunhos de mensagem por contato: entrar/sair do chat não perde o texto digitado.
    val dmDrafts = mutableMapOf<String, String>()
    /**
     * Playback speed per feed item key; a missing key means 1x.
     */
    private val audioSpeeds = mutableMapOf<String, Float>()
    /**
     * Inbox cursors. The value -1 means not stamped yet, and on that first call checkInbox only
     * records the server's latest ids.
     */
    private var inboxMessageId = -1
    private var inboxNoteId = -1
    /**
     * Turned off when the inbox endpoint answers 404 or 405; startSession turns it back on.
     */
    private var inboxSupported = true
    // Mutex que serializa o tratamento do PTT de entrada.
    internal val pttGate = Mutex()

    // Flag de foreground. Em foreground evitamos a heads-up do PTT de entrada.
    @Volatile
    var foreground = false

    /** Speaks a message and publishes it on [spoken]. */
    fun say(text: String, important: Boolean = false) {
        // tryEmit never suspends, so say works from non-suspending code. If the 64-slot buffer is
        // full, the phrase is still spoken but is not published on spoken.
        Speech.say(app, text, important)
        spoken.tryEmit(Spoken(text, important))
    }

    /**
     * Resolves an account id to a spoken name. Null or empty gives "Alguém", the signed-in account
     * gives "Você", a known contact gives its label, and anything else gives "Contato".
     */
    fun nameOf(id: String?) = when {
        id.isNullOrEmpty() -> "Alguém"
        me.value?.id == id -> "Você"
        else -> contacts.value.firstOrNull { it.id == id }?.label ?: "Contato"
    }

    // ---------------- Init ----------------
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        // applicationContext keeps the singleton from holding an Activity.
        app = context.applicationContext
        prefs = Prefs(app)
        // The Api is built once, from the server URL stored at this moment.
        api = Api(prefs, prefs.serverUrl)
        sounds = Sounds(app, prefs)
        voice = Voice(app, prefs, scope)
        media = Media(app)
        notifier = Notifier(app)
        Effects.init(app)
        // Api callbacks are plain functions, so each one launches its suspending handler on scope.
        api.onUpdateRequired = { latest ->
            scope.launch { setUpdateRequired(latest) }
        }
        api.onAccountRemoved = { reason -> scope.launch { forceLogoutWithReason(reason) } }
        api.onSessionExpired = { scope.launch { forceLogoutExpired() } }
        voice.onReconnecting = { say("Reconectando a voz...") }
        voice.onReconnected = { say("Voz reconectada.") }
        // Announced only when a room connection is lost outside a call.
        voice.onDisconnected = {
            if (call.value == null && joinedRoom.value != null) say("A voz da sala foi desconectada.", important = true)
        }
    }

    // ---------------- Auth lifecycle ----------------
    fun serviceText(): String {
        // An active call takes precedence over a room in the status text. The room text adds a
        // note while the microphone is open.
        val room = joinedRoom.value
        val activeCall = call.value
        return when {
            activeCall != null -> "Em chamada com ${nameOf(peerOf(activeCall))}"
            room != null -> "Na sala ${room.title}" + if (voice.micOn.value) " · microfone aberto" else ""
            api.isAuthenticated -> "Conectado. Recebendo mensagens, PTT e chamadas."
            else -> "Desconectado."
        }
    }

    private fun refreshServiceNotification() {
        if (!api.isAuthenticated) return
        notifier.updateService(serviceText())
        // The extra flag passed to GsService.start is true while voice is connected, a
        // transmission is live, or an incoming PTT is being heard.
        GsService.start(app, voice.connected.value || pttTransmitting.value || pttIncomingFrom.value != null)
    }

    suspend fun login(email: String, password: String, remember: Boolean) {
        // The email is trimmed for both the request and the stored value; the password is sent as
        // typed.
        api.login(email.trim(), password, remember)
        prefs.lastEmail = email.trim(); prefs.rememberLogin = remember
        startSession()
    }

    suspend fun resume(): Boolean {
        // Already signed in with a loaded profile: there is nothing to resume.
        if (api.isAuthenticated && me.value != null) return true
        if (!api.resumeSession()) return false
        // A failure inside startSession is reported as false instead of being thrown.
        try { startSession(); return true } catch (_: Exception) { return false }
    }

    /**
     * Lets the background service restore a session without waiting for it; the outcome is not
     * reported back.
     */
    fun ensureSessionFromService() {
        if (api.isAuthenticated) return
        scope.launch { resume() }
    }

    // ---- lifecycle ----

    private suspend fun startSession() {
        // The profile loads first, so the loaders below can compare account ids.
        me.value = api.me()

        // New session generation, handed to the realtime and polling loops below.
        val gen = ++sessionGen

        GsService.start(app)
        refreshServiceNotification()

        // Each best-effort step swallows its own error, so one failing request does not stop the
        // session from starting.
        try { api.heartbeat() } catch (e: Exception) { }
        // Stamp the event cursor before polling starts.
        try { lastEventId = api.events(null).first } catch (e: Exception) { }

        // Reset the inbox cursors for the new session.
        inboxMessageId = -1
        inboxNoteId = -1
        inboxSupported = true

        // Both cursors are -1 here, so this call only records the latest ids and private messages
        // sent before sign-in are not announced.
        try { checkInbox() } catch (e: Exception) { }
        loadRooms()
        loadContacts()
        loadFriendRequests()

        // Both loops receive this generation and stop once sessionGen moves past it.
        startRealtime(gen)
        startPolling(gen)
    }

    suspend fun logout(reason: String? = null) {
        // Invalidate the session first.
        ++sessionGen
        realtimeConnected.value = false
        // Release PTT, end any live call and leave voice and the room before the server logout.
        try { if (pttTransmitting.value || pttWaiting.value) releasePtt() } catch (e: Exception) { }
        try { voice.pttLeave() } catch (e: Exception) { }
        try {
            // A ringing call where this account is the callee is declined. A ringing call this
            // account placed, or any accepted call, is ended.
            call.value?.let { c ->
                val action = if (c.state == "ringing") {
                    if (c.calleeId == me.value?.id) "decline" else "end"
                } else "end"
                api.callAction(c.id, action)
            }
        } catch (e: Exception) { }
        try { voice.leave() } catch (e: Exception) { }
        // These server calls all run before api.logout, and each failure is ignored.
        try { if (joinedRoom.value != null) api.leaveRoomPresence() } catch (e: Exception) { }
        try { api.goOffline() } catch (e: Exception) { }
        stopRing()
        try { api.logout() } catch (e: Exception) { }
        // Local state is wiped only after every server step has been tried.
        clearState()
        notifier.cancelAll()
        GsService.stop(app)
        // The reason, possibly null, reaches screens through loggedOut.
        loggedOut.tryEmit(reason)
    }

    /**
     * Logout forced from outside the user's action: leave voice, drop the stored session
     * locally without server calls, and surface the reason in a notice.
     */
    internal suspend fun forcedLogout(reason: String) {
        // Already signed out: repeated triggers do nothing, so the notice appears once.
        if (!api.isAuthenticated && me.value == null) return
        ++sessionGen
        try { voice.leave() } catch (e: Exception) { }
        try { voice.pttLeave() } catch (e: Exception) { }
        stopRing()
        // The session is dropped locally only; no server request is made.
        api.accessToken = null
        prefs.saveSession(null, null)
        clearState()
        notifier.cancelAll()
        notifier.notice("GS Talk", reason)
        GsService.stop(app)
        loggedOut.tryEmit(reason)
    }

    internal fun clearState() {
        // A running recording is cancelled before its peer and flags are wiped.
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
        // Feed cursors go back to 0, so the next session loads from the start.
        lastRoomMsgId = 0; lastRoomRecId = 0; lastDmId = 0; lastNoteId = 0
    }

    /**
     * This returns at once and does not log out on the server, so the stored refresh token stays.
     */
    fun quitApp() {
        // quitAppTeardown runs on scope, and the caller does not wait for it.
        scope.launch { quitAppTeardown() }
    }

    // A new, valid history epoch wipes all cached history, drafts and poll cursors.
    internal fun applyHistoryEpoch(epoch: String?) {
        // Blank, unchanged or non-UUID epochs are ignored. UUID.fromString throws
        // IllegalArgumentException for a malformed value, which ends the method here.
        if (epoch.isNullOrBlank() || epoch == prefs.historyEpoch) return
        try {
            UUID.fromString(epoch)
        } catch (e: IllegalArgumentException) {
            return
        }
        // A new epoch drops cached audio, open feeds, drafts, typing state and every history
        // cursor, so later loads start from scratch.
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
        peerTypingKeys = -1
        lastRoomMsgId = 0
        lastRoomRecId = 0
        lastDmId = 0
        lastNoteId = 0
        lastReadSent = 0
        dmRevision = -1
        lastEventId = null
        // Stored last, so the epoch is recorded only after local history has been reset.
        prefs.historyEpoch = epoch
    }

    private fun startRealtime(gen: Int) {
        realtimeSupported = true
        // RealtimeLoop receives the generation and runs inside a child coroutine of scope.
        scope.launch { RealtimeLoop(gen)(this) }
    }

    internal suspend fun applyTopics(topics: List<String>, roomIds: List<String>) {
        // "all" means everything changed: music is signalled, the inbox is checked and fullRefresh
        // runs, with no per-topic steps.
        val all = "all" in topics
        val activeRoom = joinedRoom.value?.id
        // Music is signalled when no room ids were sent or the joined room is among them. A null
        // active room never matches a non-empty list.
        if (all || ("music" in topics && (roomIds.isEmpty() || activeRoom in roomIds))) {
            musicChanged.tryEmit(Unit)
        }
        refreshGate.withLock {
            // The inbox check runs first, inside refreshGate like the rest.
            if (all || "dm" in topics) try { checkInbox() } catch (e: Exception) {}
            if (all) {
                fullRefresh()
                return
            }
            // Otherwise refresh only the named topics.
            if ("events" in topics) try { pollEvents() } catch (e: Exception) {}
            if ("calls" in topics) try { pollCalls() } catch (e: Exception) {}
            if ("ptt" in topics) try { pollPttIncoming() } catch (e: Exception) {}
            // Each topic step swallows its own error, so later topics still refresh.
            if ("room" in topics && activeRoom != null) try { loadRoomFeed(false) } catch (e: Exception) {}
            if ("rooms" in topics) try { loadRooms() } catch (e: Exception) {}
            if ("dm" in topics && activeContact.value != null) {
                try { loadDmFeed(false) } catch (e: Exception) {}
                try { refreshDmState() } catch (e: Exception) {}
            }
            if ("typing" in topics && activeContact.value != null) {
                try { refreshDmState() } catch (e: Exception) {}
            }
            // DM topics also reload contacts, because unread counts and previews come from that
            // load.
            if ("contacts" in topics || "dm" in topics) try { loadContacts() } catch (e: Exception) {}
            // Friend requests reload for both the contacts and the friends topic.
            if ("contacts" in topics || "friends" in topics) try { loadFriendRequests() } catch (e: Exception) {}
        }
    }

    /** Runs [block] and swallows any exception it throws. */
    private suspend inline fun safe(block: () -> Unit) {
        // Being inline, the block can call suspend functions of its caller.
        try {
            block()
        } catch (e: Exception) {
        }
    }

    private fun startPolling(gen: Int) {
        // pollRefresh receives the same generation as the loop below.
        scope.launch { pollRefresh(gen) }
        scope.launch {
            // Runs only while sessionGen == gen; a newer generation ends this loop.
            while (sessionGen == gen) {
                // The 4-second wait is ten 400 ms steps, so a superseded loop stops within about
                // 400 ms instead of sleeping out the whole interval.
                var slept = 0
                while (slept < 4000 && sessionGen == gen) {
                    delay(400); slept += 400        // interruptible sleep
                }
                if (sessionGen != gen) return@launch  // this loop was superseded during the sleep
                // Each step is wrapped separately, so one failure does not skip the others.
                safe { api.heartbeat() }
                safe { pollCalls() }
                safe { pollEvents() }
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
        // Feeds reload incrementally, and only for a joined room or an open conversation.
        if (joinedRoom.value != null) safe { loadRoomFeed(initial = false) }
        if (activeContact.value != null) safe { loadDmFeed(initial = false) }
        safe { loadContacts() }
        safe { loadFriendRequests() }
        safe { pollPttIncoming() }
        safe { preparePtt() }
    }

    private suspend fun pollEvents() {
        // events returns the next cursor together with the events after lastEventId.
        val (nextId, events) = api.events(lastEventId)
        // Applied before the events are handled, so a new epoch clears history first. lastEventId
        // is still set to nextId at the end.
        applyHistoryEpoch(api.lastHistoryEpoch)
        val messages = ArrayList<String>()
        val myAccountId = me.value?.id
        val announcePeople = prefs.announceConnections
        // Only one cue plays per batch: each announced join or leave overwrites sound, so the last
        // one wins.
        var sound: String? = null
        for (event in events) {
            // mine is true only when the event names this account; this account's own join and
            // leave events are not announced.
            val mine = event.accountId != null && event.accountId == myAccountId
            val who = event.label?.takeIf { it.isNotBlank() } ?: "Um usuário"
            val roomTitle = event.roomTitle?.takeIf { it.isNotBlank() } ?: "sala"
            val currentRoom = event.roomId != null && event.roomId == joinedRoom.value?.id
            val message = when (event.kind) {
                "server_join" -> if (!mine && announcePeople) "$who entrou no servidor.".also {
                    sound = "serverJoin"
                } else null
                "server_leave" -> if (!mine &&
                    announcePeople &&
                    event.accountId !in recentlyRemoved
                ) "$who saiu do servidor.".also {
                    sound = "serverLeave"
                } else null
                "room_join" -> if (!mine && announcePeople) "$who entrou na sala $roomTitle.".also {
                    sound = "userJoin"
                } else null
                "room_leave" -> if (!mine && announcePeople) "$who saiu da sala $roomTitle.".also {
                    sound = "userLeave"
                } else null
                "room_renamed" -> {
                    // detail carries the old title here, or an empty string when absent.
                    val old = event.detail ?: ""
                    loadRooms()
                    if (joinedRoom.value?.id == event.roomId) {
                        // The joined room's title is updated in place, so the status text follows
                        // the rename.
                        joinedRoom.value = joinedRoom.value?.copy(title = roomTitle)
                    }
                    if (!mine) "A sala $old agora se chama $roomTitle." else null
                }
                "room_deleted" -> {
                    val deletedJoinedRoom = event.roomId == joinedRoom.value?.id
                    // Voice and room state are unwound before the room list reloads.
                    if (deletedJoinedRoom) currentRoomDeleted()
                    val text = if (!mine) {
                        // A detail of "owner_left" selects the longer explanation.
                        if (event.detail == "owner_left")
                            "A sala $roomTitle foi excluída porque quem criou saiu do servidor."
                        else
                            "A sala $roomTitle foi excluída."
                    } else null
                    loadRooms()
                    text
                }
                "moved" -> {
                    // Only a move of this account acts. The list is reloaded to find the target
                    // room, and enterRoom skips the password. If the room is not in the list,
                    // nothing happens.
                    if (mine && event.roomId != null) {
                        loadRooms()
                        rooms.value.firstOrNull { it.id == event.roomId }?.let { room ->
                            say("Um administrador moveu você para a sala ${room.title}.", important = true)
                            enterRoom(room, null, true)
                        }
                    }
                    null
                }
                "banned", "kicked" -> {
                    // Remembering the account keeps its following server_leave from being
                    // announced.
                    event.accountId?.let(recentlyRemoved::add)
                    if (!mine) if (event.kind == "kicked")
                        "$who foi desconectado do servidor por um administrador."
                    else
                        "$who foi banido do servidor por um administrador." else null
                }
                "announcement" -> {
                    // Announcements are handled at once instead of being batched. They are spoken
                    // as important, notified while in background, and added to the room feed when
                    // a room is joined.
                    val text = event.text
                    if (!text.isNullOrBlank()) {
                        sounds.play("announcement")
                        val spoken = "Anúncio de $who: ${event.text}"
                        say(spoken, important = true)
                        if (!foreground) notifier.notice("Anúncio do servidor", spoken)
                        if (joinedRoom.value != null) addRoomSystem(spoken)
                    }
                    null
                }
                else -> null
            }
            // Join and leave lines for the joined room are also written to its feed.
            if (message != null && currentRoom &&
                (event.kind == "room_join" || event.kind == "room_leave")
            ) addRoomSystem(message)
            if (message != null) messages.add(message)
        }
        // The cursor advances even when nothing was announced.
        lastEventId = nextId
        if (messages.isNotEmpty()) {
            sound?.let(sounds::play)
            // All messages of one poll are spoken as a single phrase.
            say(messages.joinToString(" "))
        }
    }

    /** The joined room was deleted while connected; unwind the voice path. */
    private suspend fun currentRoomDeleted() {
        // If a call is alive, don't touch the room's voice transport.
        if (call.value == null) {
            // A leave error is ignored, so the room state below is still cleared.
            try { voice.leave() } catch (_: Exception) {}
        }
        joinedRoom.value = null
        roomFeed.value = emptyList()
        // Reflect the room leaving in the background-call notification.
        refreshServiceNotification()
    }

    suspend fun loadRooms() {
        rooms.value = api.rooms()
        // If we're in a room whose audio mode changed, follow it.
        applyJoinedRoomAudio()
    }

    /**
     * Bring the in-room voice path in line with the joined room's persisted
     * audio mode. Same-mode updates are ignored; a changed mode swaps the
     * transport. Best-effort: a failed swap keeps the current connection.
     */
    private suspend fun applyJoinedRoomAudio() {
        // Skipped with no joined room, during a call, or while room voice is down. The room must
        // also appear in the freshly loaded list.
        val joined = joinedRoom.value ?: return
        if (call.value != null || !voice.connected.value) return
        val room = rooms.value.firstOrNull { it.id == joined.id } ?: return
        // An unchanged mode does nothing, so ordinary reloads never reconnect.
        if (room.audio == voice.mainAudio) return
        try {
            // A fresh token is fetched because applyAudio receives a new URL and token to switch
            // the transport.
            val t = api.voiceToken(joined.id)
            voice.applyAudio(room.audio, t.url, t.token)
            say("O áudio da sala mudou: ${room.audio.describe()}.")
        } catch (_: Exception) {
            // Keep the current media path.
        }
    }

    suspend fun changeRoomAudio(room: Room, audio: RoomAudio) {
        try {
            api.changeRoomAudio(room.id, audio)
            say("Áudio da sala ${room.title} salvo: ${audio.describe()}.", important = true)
            // loadRooms also applies the new mode to an active session.
            loadRooms()
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível salvar o áudio da sala: ${e.message}", important = true) }
    }

    /**
     * Announce the configured audio mode together with the measured outgoing
     * voice bitrate, not the configured target as though it were a measurement.
     */
    suspend fun announceRealQuality() {
        // Measuring needs live voice and an open mic. Each missing precondition gets its own
        // spoken hint instead of a measurement.
        if (!voice.connected.value) {
            say("Entre numa sala de voz para medir a qualidade real.", important = true)
            return
        }
        val configured = "Configuração: ${voice.mainAudio.describe()}. "
        if (!voice.micOn.value) {
            say(configured + "Seu microfone está desativado, então nada está saindo agora. Abra o microfone e meça de novo.", important = true)
            return
        }
        say("Medindo a voz por 2 segundos. Fale normalmente.", important = true)
        // A failed measurement becomes null and is reported as not measurable right now.
        val measured = try {
            voice.measureKbps()
        } catch (_: Exception) {
            null
        }
        val result = measured?.let { "Saindo agora: $it kbps." } ?: "Não foi possível medir agora."
        say(configured + result, important = true)
    }

    /**
     * Entra/troca de sala. Dono, admin, quem pula a senha ou quem já está na sala
     * entram sem pedir a senha.
     */
    suspend fun enterRoom(room: Room, password: String?, skipPassword: Boolean = false): EnterResult {
        val me = this.me.value
        // A password is needed only when the room has one and no bypass applies: skipPassword,
        // admin, owner, or already in this room. Example: a plain member entering a protected room
        // with password null gets NEED_PASSWORD, and no state changes.
        if (room.hasPassword && !skipPassword && me?.isAdmin != true && room.ownerId != me?.id
            && joinedRoom.value?.id != room.id
        ) {
            if (password == null) return EnterResult.NEED_PASSWORD
            try {
                api.joinRoomWithPassword(room.id, password)
            } catch (e: ApiException) {
                sounds.play("error")
                // A 403 means a wrong password; other API errors report a generic failure.
                if (e.status == 403) {
                    say("Senha incorreta. Você não entrou na sala ${room.title}.", important = true)
                    return EnterResult.WRONG_PASSWORD
                }
                say("Não foi possível entrar na sala: ${e.message}", important = true)
                return EnterResult.FAILED
            }
        }
        // Computed before joinedRoom changes. A connected call blocks entering any room, but a
        // call that is still ringing does not.
        val changingRoom = joinedRoom.value?.id != room.id
        // Não troca de sala com uma chamada ativa.
        if (call.value != null && callConnected.value) {
            say("Encerre a chamada antes de entrar numa sala.", important = true)
            return EnterResult.FAILED
        }
        return try {
            // Only a room switch resets the cursors and the feed; re-entering the same room keeps
            // them.
            if (changingRoom) {
                lastRoomMsgId = 0
                lastRoomRecId = 0
                roomFeed.value = emptyList()
            }
            joinedRoom.value = room
            try { api.pingRoomPresence(room.id) } catch (_: Exception) { }
            // Conecta a voz ao trocar de sala ou se ela não estiver conectada.
            if (!(changingRoom == false && voice.connected.value)) {
                val tk = api.voiceToken(room.id)
                voice.join(tk.url, tk.token, room.audio)
                // The stored music-mute preference is reapplied after each join.
                voice.setMusicMuted(prefs.roomMusicMuted)
            }
            // Presence pings before and after the voice join are both best-effort.
            try { api.pingRoomPresence(room.id) } catch (_: Exception) { }
            sounds.play("roomJoin")
            say("Você entrou na sala ${room.title}. Microfone fechado.")
            try { loadRooms() } catch (_: Exception) { }
            // initial = true loads the whole feed without speaking cues.
            loadRoomFeed(initial = true)
            refreshServiceNotification()
            EnterResult.OK
        } catch (e: Exception) {
            // Sai da sala e da voz, som de erro e aviso falado.
            joinedRoom.value = null
            try { voice.leave() } catch (_: Exception) { }
            sounds.play("error")
            say("Não foi possível entrar na sala: ${e.message}", important = true)
            EnterResult.FAILED
        }
    }

    // Actions that leave, message, create, rename and delete rooms and toggle the microphone.

    suspend fun leaveRoom() {
        val r = joinedRoom.value ?: return
        // The voice connection is also used by calls, so it is left only when no call is active.
        if (call.value == null) try { voice.leave() } catch (e: Exception) {}
        try { api.leaveRoomPresence() } catch (e: Exception) {}
        joinedRoom.value = null
        roomFeed.value = emptyList()
        sounds.play("roomLeave")
        say("Você saiu da sala ${r.title}.")
        try { loadRooms() } catch (e: Exception) {}
        refreshServiceNotification()
    }

    suspend fun toggleMic() {
        if (!voice.connected.value) { say("Entre numa sala primeiro.", important = true); return }
        try {
            // setMic returns the resulting state, which picks both the cue and the message.
            val on = voice.setMic(!voice.micOn.value)
            sounds.play(if (on) "micOpen" else "micClose")
            say(if (on) "Microfone ativado." else "Microfone desativado.", important = true)
            // During a call, the call mute flag mirrors the mic.
            if (call.value != null) callMuted.value = !on
            refreshServiceNotification()
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível usar o microfone: ${e.message}", important = true) }
    }

    suspend fun sendRoomText(text: String): Boolean {
        val r = joinedRoom.value
        if (r == null) { say("Entre numa sala para mandar mensagens.", important = true); return false }
        val body = text.trim()
        // Blank text is dropped without any message.
        if (body.isEmpty()) return false
        try {
            api.sendRoomMessage(r.id, body)
            sounds.play("msgSent")
            // An incremental reload shows the message just sent.
            loadRoomFeed(initial = false)
            return true
        } catch (e: Exception) { sounds.play("error"); say("Mensagem não enviada: ${e.message}", important = true); return false }
    }

    suspend fun createRoom(title: String, password: String?, audio: RoomAudio? = null): Room? {
        return try {
            // The title is trimmed, and a blank password creates an open room.
            val room = api.createRoom(title.trim(), password?.takeIf { it.isNotBlank() }, audio)
            loadRooms()
            say("Sala ${room.title} criada.")
            room
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível criar a sala: ${e.message}", important = true); null }
    }

    suspend fun renameRoom(room: Room, title: String) {
        try { api.renameRoom(room.id, title.trim()); loadRooms(); say("Sala renomeada para ${title.trim()}.") }
        catch (e: Exception) { sounds.play("error"); say("Não foi possível renomear: ${e.message}", important = true) }
    }

    suspend fun deleteRoom(room: Room) {
        try {
            api.deleteRoom(room.id)
            if (joinedRoom.value?.id == room.id) currentRoomDeleted()
            loadRooms()
            sounds.play("roomLeave")
            say("Sala ${room.title} excluída.")
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível excluir: ${e.message}", important = true) }
    }

    private fun addRoomSystem(text: String) {
        // nanoTime keeps the keys of system items distinct; their time text is empty.
        roomFeed.value = roomFeed.value + FeedItem("sys-${System.nanoTime()}", "Sistema", text, "", system = true)
    }

    suspend fun loadRoomFeed(initial: Boolean) {
        val room = joinedRoom.value ?: return
        // Both lists are fetched past the stored cursors, or from 0 on an initial load.
        val msgs = api.roomMessages(room.id, if (initial) 0 else lastRoomMsgId)
        val recs = api.roomRecordings(room.id, if (initial) 0 else lastRoomRecId)
        // Results are dropped if the user left or switched rooms during the fetches.
        if (joinedRoom.value?.id != room.id) return
        val myId = me.value?.id
        val items = mutableListOf<FeedItem>()
        val playCues = mutableListOf<String>()
        // On an initial load every returned item is taken; otherwise only ids past the cursor. The
        // cursor then advances to the highest id seen.
        msgs.forEach { m ->
            if (m.id > lastRoomMsgId || initial) {
                val name = m.senderName ?: nameOf(m.senderId)
                items.add(FeedItem("rm-${m.id}", name, m.text, timeOf(m.createdAt)))
                // Não anuncia as próprias mensagens.
                if (!initial && m.senderId != myId) playCues.add("$name disse: ${m.text}")
                lastRoomMsgId = maxOf(lastRoomMsgId, m.id)
            }
        }
        recs.forEach { r ->
            if (r.id > lastRoomRecId || initial) {
                val name = nameOf(r.senderId)
                items.add(FeedItem("rr-${r.id}", name, "Gravação de voz", timeOf(r.createdAt), audioId = r.id, audioScope = "room", codec = r.codec))
                if (!initial && r.senderId != myId) playCues.add("Gravação de voz de $name.")
                lastRoomRecId = maxOf(lastRoomRecId, r.id)
            }
        }
        // Nothing new leaves the feed untouched. An initial load sorts items by their time text,
        // while later items are appended in fetch order, messages before recordings.
        if (items.isEmpty()) return
        // Na primeira carga ordena o feed; depois, só acrescenta ao fim.
        roomFeed.value = if (initial) items.sortedBy { it.time } else roomFeed.value + items
        // Cues are spoken only when room announcements are enabled, as one phrase.
        if (playCues.isNotEmpty() && prefs.announceRoomMessages) {
            sounds.play("newMsg")
            say(playCues.joinToString(" "))
        }
    }

    suspend fun loadContacts() {
        try {
            // A null conversation list is treated as empty, which clears unread counts and
            // previews.
            val conversations = api.conversations() ?: JSONArray()
            val unreadMap = HashMap<String, Int>()
            val previewMap = HashMap<String, ConversationPreview>()
            for (i in 0 until conversations.length()) {
                val row = conversations.getJSONObject(i)
                // Counts come from the server, except for the conversation on screen in
                // foreground, which is forced to 0.
                val peerId = row.optString("peer_id")
                // Zera o não lido só com o papo realmente à vista; o resto vem do servidor.
                unreadMap[peerId] = if (peerId == activeContact.value?.id && foreground && messagesVisible) 0 else row.optInt("unread")
                // A preview holds the last id, the last text and its local HH:mm time.
                previewMap[peerId] = ConversationPreview(row.optInt("last_id"), row.optString("last_text"), timeOf(row.optString("last_at")))
            }
            unread.value = unreadMap
            conversationPreviews.value = previewMap
        } catch (e: Exception) { /* falha silenciosa */ }
        // Captura a sessão antes de buscar os contatos: se ela mudar no meio,
        // o resultado é descartado em vez de aplicado.
        val session = me.value?.id
        // Contacts load outside the try, so a failure here reaches the caller.
        val list = api.contacts()
        if (me.value?.id != session) return
        contacts.value = list
        // Descarta rascunhos de contatos que sumiram da lista.
        dmDrafts.keys.retainAll(list.map { it.id }.toSet())
        // The open conversation takes the fresh profile, or is closed if the contact is gone.
        activeContact.value?.let { a ->
            val fresh = list.find { it.id == a.id }
            if (fresh == null) closeConversation() else activeContact.value = fresh
        }
        // Se o contato do PTT sumiu da lista, solta o PTT e sai antes de limpar.
        pttContact.value?.let { p ->
            val fresh = list.find { it.id == p.id }
            if (fresh != null) pttContact.value = fresh
            else { releasePtt(); voice.pttLeave(); pttContact.value = null }
        }
    }

    suspend fun loadFriendRequests() {
        val myId = me.value?.id ?: return
        // Ids known before the request decide which incoming requests count as new.
        val seen = friendRequests.value.incoming.map { it.id }.toSet()
        val requests = api.friendRequests()
        if (me.value?.id != myId) return
        val newRequests = requests.incoming.filter { it.id !in seen }
        friendRequests.value = requests
        // The first load of a session only records. Example: one new request is announced by its
        // label, while three give "3 novas solicitações de amizade."
        if (friendRequestsInitialized && newRequests.isNotEmpty()) {
            val message = if (newRequests.size == 1) "Nova solicitação de amizade de ${newRequests.first().label}." else "${newRequests.size} novas solicitações de amizade."
            say("$message Veja em Mensagens, Ver minhas solicitações de amizade.")
            sounds.play("newMsg")
            if (!foreground) notifier.notice("Solicitação de amizade", message)
        }
        friendRequestsInitialized = true
    }

    suspend fun friendship(action: String, userId: String): Boolean {
        // Without a signed-in account nothing is sent.
        val myId = me.value?.id ?: return false
        try {
            // An unknown action returns false without a request.
            val msg: String = when (action) {
                "send" -> api.sendFriendRequest(userId)
                "accept" -> api.acceptFriendRequest(userId)
                "decline" -> api.declineFriendRequest(userId)
                "cancel" -> api.cancelFriendRequest(userId)
                "remove" -> api.removeFriend(userId)
                else -> return false
            }
            // A sessão mudou enquanto a requisição estava em andamento.
            if (me.value?.id != myId) return false
            // Falha ao recarregar as listas não invalida a ação já feita.
            try { loadFriendRequests() } catch (e: Exception) {}
            try { loadContacts() } catch (e: Exception) {}
            say(msg.ifBlank { "Contatos atualizados." }, true)
            return true
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled caller stops instead of hearing an error.
            throw e
        } catch (e: Exception) {
            sounds.play("error")
            say("N\u00e3o foi poss\u00edvel atualizar a amizade: ${e.message}", true)
            return false
        }
    }

    suspend fun repeatLastAudio() {
        // Local copy, so the null check and the call see the same item.
        val lastAudioItem = lastAudioItem
        if (lastAudioItem == null) {
            say("Nenhum \u00e1udio foi reproduzido ainda.", true)
            return
        }
        // restart = true fetches and plays again from the start, even if the item is loaded and
        // paused.
        playAudio(lastAudioItem, restart = true)
    }

    suspend fun openConversation(contact: Profile) {
        // A recording for another contact is cancelled; one for this contact is kept.
        if (recording.value && recordingPeer != contact.id) cancelRecording()
        activeContact.value = contact
        // The typing baseline is reset, so the first report in the new conversation plays no
        // clicks.
        peerTypingKeys = -1
        typingExpiryJob?.cancel()
        // Cursors are reset, and dmRevision -1 makes the next dmState only record the revision.
        lastDmId = 0; lastNoteId = 0; dmRevision = -1; lastReadSent = 0
        dmState.value = null; replyTo.value = null; lastDmMsgs = emptyList(); lastDmNotes = emptyList(); dmFeed.value = emptyList()
        loadDmFeed(initial = true)
        try { refreshDmState() } catch (e: Exception) {}
    }
    fun closeConversation() {
        if (recording.value) cancelRecording()
        activeContact.value = null
        peerTypingKeys = -1
        typingExpiryJob?.cancel()
        dmFeed.value = emptyList(); dmState.value = null; replyTo.value = null
    }

    suspend fun loadDmFeed(initial: Boolean) {
        val peer = activeContact.value ?: return
        // The whole message list and all notes from id 0 are fetched; this load has no incremental
        // cursor.
        val messages = api.messages(peer.id)
        val notes = api.voiceNotes(peer.id, 0)
        // Dropped if another conversation was opened during the fetches.
        if (activeContact.value?.id != peer.id) return
        lastDmMsgs = messages
        lastDmNotes = notes
        messages.maxOfOrNull { it.id }?.let { lastDmId = maxOf(lastDmId, it) }
        rebuildDmFeed()
        // Read receipts follow each load.
        markDmReadIfVisible()
    }

    private fun rebuildDmFeed() {
        // Messages and notes merge into one list sorted by their createdAt strings, which compares
        // them as text.
        val entries = mutableListOf<Pair<String, FeedItem>>()
        lastDmMsgs.forEach { m ->
            entries.add(
                m.createdAt to FeedItem(
                    key = "dm-${m.id}",
                    author = nameOf(m.senderId),
                    text = dmText(m),
                    time = timeOf(m.createdAt),
                    audioId = 0,
                    audioScope = null,
                    codec = null,
                    msg = m,
                ),
            )
        }
        lastDmNotes.forEach { note ->
            entries.add(
                note.createdAt to FeedItem(
                    key = "vn-${note.id}",
                    author = nameOf(note.senderId),
                    text = "Mensagem de voz",
                    time = timeOf(note.createdAt),
                    audioId = note.id,
                    audioScope = "dm",
                    codec = note.codec,
                    msg = null,
                    senderId = note.senderId,
                ),
            )
        }
        dmFeed.value = entries
            .sortedBy { (k, _) -> k }
            .map { (_, item) -> item }
    }

    /**
     * Builds the spoken line: forward and reply notes, the file description or the text, an edit
     * mark, and, for own undeleted messages, a status. Read wins over delivered. Example: with
     * peerRead 40 and peerDelivered 45, message 38 is "Lida." and message 42 is "Entregue."; the
     * message's own status field also counts.
     */
    fun dmText(m: Message): String {
        val parts = mutableListOf<String>()
        m.forwardedFrom?.takeIf { it.isNotBlank() }?.let {
            parts += "Encaminhada de ${m.forwardedFrom}."
        }
        m.replyPreview?.takeIf { it.isNotBlank() }?.let {
            // The reply preview is cut to 100 characters.
            parts += "Em resposta a ${it.take(100)}."
        }
        m.file?.let { file ->
            parts += "Arquivo ${file.name}, ${sizeText(file.size)}. " +
                if (file.available) "Disponível para baixar: toque longo e Baixar arquivo."
                else "Já baixado por quem recebeu e apagado do servidor."
        } ?: run { parts += m.text }
        if (m.edited) parts += "(editada)"
        if (m.senderId == me.value?.id && !m.deleted) {
            val state = dmState.value
            parts += when {
                (state?.peerRead ?: 0) >= m.id || m.status == "read" -> "Lida."
                (state?.peerDelivered ?: 0) >= m.id || m.status == "delivered" -> "Entregue."
                else -> "Enviada."
            }
        }
        return parts.joinToString(" ")
    }

    /**
     * Binary units. Example: 1,572,864 bytes gives 1.5 MB, formatted in the default locale; 2,047
     * bytes gives 1 KB through integer division; 900 bytes stays in bytes.
     */
    fun sizeText(b: Long): String = when {
        b >= 1_048_576 -> "%.1f MB".format(b / 1_048_576.0)
        b >= 1024 -> "${b / 1024} KB"
        else -> "$b bytes"
    }

    /** Typing state, typing clicks and delivery/read acks of the open
* conversation. Delivered is rendered but has no sound. */
    suspend fun refreshDmState() {
        // The lock is held for the whole body, including any reload it triggers.
        dmStateGate.withLock {
            val peer = activeContact.value ?: return
            val s = api.dmState(peer.id)
            if (activeContact.value?.id != peer.id) return
            // Clicks equal the growth of the peer's key count since the last report, and the first
            // report after opening only sets the baseline. Example: 12 then 15 plays 3 clicks; a
            // drop plays none.
            if (peerTypingKeys >= 0 && s.typingKeys > peerTypingKeys) {
                sounds.typingClicks(s.typingKeys - peerTypingKeys)
            }
            peerTypingKeys = s.typingKeys
            val old = dmState.value
            dmState.value = s
            // Spoken only when typing starts, not on every report.
            if (s.typing && old?.typing != true) say("${peer.label} está digitando.")
            // Every typing report restarts the expiry clock.
            typingExpiryJob?.cancel()
            // While the peer is typing, a delayed refresh is scheduled; without typing, no job
            // remains.
            typingExpiryJob = if (s.typing) scope.launch { refreshDmStateDelayed() } else null
            // Reload when the revision moved past a known one; rebuild
            // when a delivered/read ack moved the pointers. This is what
            // makes "Lida." appear without polling the message list.
            if (dmRevision >= 0 && s.revision != dmRevision) {
                // Example: a known revision 7 followed by 8 reloads the feed. While dmRevision is
                // -1, only the rebuild path can run.
                dmRevision = s.revision
                loadDmFeed(initial = false)
            } else if (old == null ||
                old.peerRead != s.peerRead ||
                old.peerDelivered != s.peerDelivered
            ) {
                rebuildDmFeed()
            }
            // Recorded in every case, so the next comparison uses the newest revision.
            dmRevision = s.revision
        }
    }

    /** Advance the read pointer to the newest peer message, but only
* when the conversation is actually on screen: read receipts are
* about being seen, not about a screen being mounted. */
    internal suspend fun markDmReadIfVisible() {
        val peer = activeContact.value ?: return
        // Both foreground and a visible list are required.
        if (!foreground || !messagesVisible) return
        val myId = me.value?.id
        // Only peer messages count. Example: peer messages 31 and 35 with lastReadSent 31 send
        // markRead(35); a later call with nothing newer returns early.
        val newest = lastDmMsgs
            .filter { it.senderId != myId }
            .maxOfOrNull { it.id } ?: return
        if (newest <= lastReadSent) return
        // Stored before the request, so a failed request is not retried for the same id.
        lastReadSent = newest
        try {
            api.markRead(peer.id, newest)
        } catch (e: Exception) {
            // Best effort: the unread badge is cleared regardless.
        }
        // The badge is zeroed even when markRead failed.
        if ((unread.value[peer.id] ?: 0) > 0) {
            unread.value = unread.value + (peer.id to 0)
        }
    }

    /** Marks what is on screen as read. */
    fun onMessagesShown() {
        // Launched on scope, so the UI callback does not wait.
        scope.launch { markShownMessages() }
    }

    /** Called on each keystroke. Counts keys per contact; at most one
* send job runs at a time, carrying the total of the interval. */
    fun typingNow() {
        val peer = activeContact.value ?: return
        // Every keystroke is counted, even while a send job runs; that job carries the keys added
        // meanwhile.
        pendingTypingKeys[peer.id] = (pendingTypingKeys[peer.id] ?: 0) + 1
        // Only one send job runs at a time.
        if (typingSendJob?.isActive == true) return
        val gen = sessionGen
        // The job receives the session generation current at this moment.
        typingSendJob = scope.launch { TypingNow(gen)(this) }
    }

    // Direct-message actions of the Core object: sending, editing, deleting, forwarding, pinning and
    // uploading files, each reporting its result or failure to the user.

    // ---- Redação de mensagem -------------------------------------------

    /** Envia uma mensagem de texto na conversa ativa. */
    suspend fun sendDm(text: String): Boolean {
        val chat = activeContact.value ?: return false
        val t = text.trim(); if (t.isEmpty()) return false
        return try {
            // The reply id is attached when one is set.
            api.sendMessage(chat.id, t, replyTo.value?.id)
            // Cleared only after the send succeeded.
            replyTo.value = null
            sounds.play("msgSent")
            loadDmFeed(false)
            true
        } catch (e: Exception) {
            sounds.play("error"); say("Mensagem não enviada: ${e.message}", important = true); false
        }
    }

    /** Edita o texto de uma mensagem já enviada. */
    suspend fun editDm(m: Message, text: String) {
        try {
            api.editMessage(m.id, text.trim())
            say("Mensagem editada.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível editar: ${e.message}", important = true) }
    }

    /** Apaga uma mensagem (para mim, ou para todos com forAll). */
    suspend fun deleteDm(m: Message, forAll: Boolean) {
        try {
            api.deleteMessage(m.id, forAll)
            say(if (forAll) "Mensagem apagada para todos." else "Mensagem apagada para você.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível apagar: ${e.message}", important = true) }
    }

    /** Encaminha a mensagem para outro contato. */
    suspend fun forwardDm(m: Message, to: Profile) {
        try {
            api.forwardMessage(m.id, to.id)
            sounds.play("msgSent"); say("Mensagem encaminhada para ${to.label}.")
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível encaminhar: ${e.message}", important = true) }
    }

    /** Fixa (ou desafixa, com null) a mensagem na conversa ativa. */
    suspend fun pinDm(m: Message?) {
        val chat = activeContact.value ?: return
        try {
            api.pin(chat.id, m?.id)
            say(if (m == null) "Mensagem desafixada." else "Mensagem fixada.")
            refreshDmState()
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível: ${e.message}", important = true) }
    }

    /** Envia um arquivo/foto escolhido pelo usuário na conversa ativa. */
    suspend fun sendFile(ctx: Context, uri: Uri, name: String, size: Long, mime: String) {
        val chat = activeContact.value ?: run { say("Abra uma conversa primeiro.", important = true); return }
        // 300 MB is 314,572,800 bytes, and larger files are refused before any upload starts.
        if (size > 300L * 1024 * 1024) { sounds.play("error"); say("O arquivo passa de 300 MB.", important = true); return }
        say("Enviando $name...")
        // Progress is announced once per 25% step.
        var lastBucket = -1
        try {
            // A blank MIME type falls back to application/octet-stream.
            api.uploadFile(ctx, chat.id, uri, name, size, mime.ifBlank { "application/octet-stream" }, replyTo.value?.id) { pct ->
                val bucket = pct / 25
                // Progress is spoken at most once per 25% band, never at 0 or 100. Example: 10%,
                // 30%, 55% and 80% each announce, while 20% after 10% does not.
                if (bucket != lastBucket && pct in 1..99) {
                    lastBucket = bucket
                    // The progress callback does not suspend, so the announcement is launched on
                    // scope.
                    scope.launch { announceSendProgress(pct) }
                }
            }
            replyTo.value = null
            sounds.play("msgSent"); say("Arquivo $name enviado.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível enviar o arquivo: ${e.message}", important = true) }
    }

    suspend fun downloadFile(ctx: Context, m: Message, dest: Uri) {
        val f = m.file ?: return
        say("Baixando ${f.name}...")
        var lastBucket = -1
        try {
            api.downloadFile(ctx, f.id, dest) { pct ->
                val bucket = pct / 25
                if (bucket != lastBucket && pct in 1..99) {
                    lastBucket = bucket
                    scope.launch { reportDownloadProgress(pct) }
                }
            }
            sounds.play("newMsg")
            // A download by the receiver also reports that the file was removed from the server.
            say(
                "Arquivo ${f.name} salvo." +
                    if (m.receiverId == me.value?.id) " Ele foi apagado do servidor." else "",
                important = true
            )
            // The reload shows the file's new availability text.
            loadDmFeed(initial = false)
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível baixar: ${e.message}", important = true)
        }
    }

    private suspend fun checkInbox() {
        if (!inboxSupported) return
        val json = try {
            // A null response ends the round without touching the cursors.
            api.inbox(inboxMessageId, inboxNoteId) ?: return
        } catch (e: ApiException) {
            // 404 or 405 turns polling off until the next sign-in (startSession turns it back on).
            // Other errors just skip this round.
            if (e.status == 404 || e.status == 405) inboxSupported = false
            return
        }
        // On the first call after sign-in the cursors are only stamped.
        val first = inboxMessageId < 0 || inboxNoteId < 0
        // maxOf keeps the cursors from moving backwards.
        inboxMessageId = maxOf(inboxMessageId, json.int("last_message_id"))
        inboxNoteId = maxOf(inboxNoteId, json.int("last_note_id"))
        if (first) return                     // não anuncia o que já existia antes

        val myId = me.value?.id
        val announce = mutableListOf<String>()
        var lastSender: String? = null
        // Stays true only if every sender in this batch is the open, visible conversation. That
        // selects the dmOpen cue instead of privateMsg.
        var openedConversation = foreground && messagesVisible && activeContact.value != null
        val messagesArray = json.optJSONArray("messages")
        val messages = if (messagesArray == null) {
            emptyList()
        } else {
            val list = ArrayList<Message>(messagesArray.length())
            for (i in 0 until messagesArray.length()) {
                // Entries that are not objects are skipped.
                messagesArray.optJSONObject(i)?.let { list.add(Message.from(it)) }
            }
            list
        }
        messages.forEach { msg ->
            if (msg.senderId != myId) {
                val name = nameOf(msg.senderId)
                announce += "Mensagem privada de $name: ${msg.text}"
                lastSender = msg.senderId
                if (activeContact.value?.id != msg.senderId) openedConversation = false
                // A notification is posted unless the app is in foreground with this sender's
                // conversation open.
                if (!foreground || activeContact.value?.id != msg.senderId) {
                    notifier.privateMessage(msg.senderId, "Mensagem de $name", msg.text)
                }
            }
        }
        val notesArray = json.optJSONArray("notes")
        val notes = if (notesArray == null) {
            emptyList()
        } else {
            val list = ArrayList<JSONObject>(notesArray.length())
            for (i in 0 until notesArray.length()) {
                notesArray.optJSONObject(i)?.let { list.add(it) }
            }
            list
        }
        notes.forEach { o ->
            val senderId = o.str("sender_id") ?: return@forEach
            if (senderId == myId) return@forEach
            val name = nameOf(senderId)
            announce += "Mensagem de voz de $name."
            lastSender = senderId
            if (activeContact.value?.id != senderId) openedConversation = false
            if (!foreground || activeContact.value?.id != senderId) {
                notifier.privateMessage(
                    senderId,
                    "Mensagem de voz de $name",
                    "Toque para abrir a conversa."
                )
            }
        }
        // Sound and speech depend on the private-message preference; notifications above do not.
        if (announce.isNotEmpty() && prefs.announcePrivateMessages) {
            sounds.play(if (openedConversation) "dmOpen" else "privateMsg")
            // More than three items are summarised. Example: five new items speak "5 mensagens
            // privadas novas." followed by the last item.
            if (announce.size > 3) {
                say("${announce.size} mensagens privadas novas. A última: ${announce.last()}")
            } else {
                say(announce.joinToString(" "))
            }
            // Only the last sender's conversation is reloaded, and only if it is open.
            lastSender?.let {
                if (activeContact.value?.id == it) {
                    try {
                        loadDmFeed(initial = false)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /** Inicia a gravação de uma mensagem de voz para o contato ativo. */
    fun startRecording() {
        val peerId = activeContact.value?.id ?: return
        // Requires an open, visible conversation and no recording already running.
        if (recording.value || !messagesVisible) return
        if (pttTransmitting.value || pttWaiting.value) {
            say("Encerre o PTT antes de gravar uma mensagem de voz.", important = true); return
        }
        // State is set before the recorder starts, so a second press returns early.
        recordingPeer = peerId; recording.value = true
        // The start runs in a job kept in recordingStart, so cancelRecording can stop it.
        recordingStart = scope.launch { RecordingStart()() }
    }

    /** Encerra a gravação e envia a mensagem de voz. */
    suspend fun stopRecordingAndSend() {
        val peerId = recordingPeer ?: return
        // No recorder running means cancelling instead of sending.
        if (!media.isRecording) return cancelRecording()
        if (activeContact.value?.id != peerId) {
            return cancelRecording() // contato mudou no meio da gravação
        }
        recordingPeer = null
        // Null bytes mean there is nothing to send; the message names a too-short recording or the
        // 16 MB limit.
        val bytes = media.stopRecording()
        recording.value = false
        if (bytes == null) {
            sounds.play("error")
            say("Áudio muito curto ou acima do limite de 16 MB.", important = true)
            return
        }
        sounds.play("voiceSend")
        say("Gravação encerrada. Enviando mensagem de voz...")
        try {
            // Sent as ogg/opus.
            api.createVoiceNote(peerId, "audio/ogg;codecs=opus", bytes)
        } catch (e: Exception) {
            sounds.play("error")
            say("Erro ao enviar mensagem de voz: ${e.message}", important = true)
            return
        }
        // The note was already sent here, yet a reload failure still speaks an error.
        try {
            if (activeContact.value?.id == peerId) loadDmFeed(initial = false)
            sounds.play("msgSent")
            say("Mensagem de voz enviada.")
        } catch (e: Exception) {
            sounds.play("error")
            say("Erro ao enviar mensagem de voz: ${e.message}", important = true)
        }
    }

    /** Cancela a gravação em andamento. */
    fun cancelRecording() {
        recordingStart?.cancel(); recordingStart = null
        // The discard cue plays only if a recording was running; the spoken notice plays in every
        // case.
        val hadRecording = recording.value
        recordingPeer = null; media.cancelRecording(); recording.value = false
        if (hadRecording) sounds.play("voiceDiscard")
        say("Gravação cancelada.")
    }

    fun audioSpeed(item: FeedItem): Float = audioSpeeds[item.key] ?: 1f

    fun setAudioSpeed(item: FeedItem, speed: Float) {
        // Only 1, 1.5 and 2 are accepted; require throws IllegalArgumentException for any other
        // value.
        require(speed in listOf(1f, 1.5f, 2f))
        audioSpeeds[item.key] = speed
        // Applied live only when this item is the one loaded in the player.
        if (media.playbackSourceKey == item.key && media.hasPlayer) media.setSpeed(speed)
        say("Velocidade do áudio: ${speed}x.")
    }

    suspend fun saveAudio(item: FeedItem, uri: Uri) {
        try {
            // Room recordings may return null, which ends without a message; notes use
            // voiceNoteBytes.
            val bytes = if (item.audioScope == "room") api.roomRecordingBytes(item.audioId) ?: return else api.voiceNoteBytes(item.audioId)
            // The write runs on the IO dispatcher.
            withContext(Dispatchers.IO) { saveAudio(uri, bytes) }
            say("Áudio salvo.", important = true)
        } catch (e: Exception) {
            say("Não foi possível salvar o áudio: ${e.message}", important = true)
        }
    }

    suspend fun playAudio(item: FeedItem, speed: Float = audioSpeed(item), restart: Boolean = false) {
        try {
            // If the same item is loaded, the call toggles pause and resume. restart or a
            // different item fetches the bytes and starts anew at the given speed.
            if (!restart && media.playbackSourceKey == item.key && media.hasPlayer) {
                if (media.isPlaying) {
                    media.pausePlayback()
                    say("Áudio pausado.")
                } else {
                    media.resumePlayback()
                    say("Reprodução retomada.")
                }
            } else {
                val bytes = if (item.audioScope == "room") api.roomRecordingBytes(item.audioId) ?: return else api.voiceNoteBytes(item.audioId)
                media.play(bytes, item.codec, speed, item.key)
                // Recorded only after play has started.
                lastAudioItem = item
            }
        } catch (e: Exception) {
            sounds.play("error")
            say("Áudio indisponível: ${e.message}", important = true)
        }
    }

    /**
     * The peer is whichever side of the call is not this account; null when there is no call.
     */
    fun peerOf(c: Call?): String? = c?.let { if (it.callerId == me.value?.id) it.calleeId else it.callerId }

    suspend fun startCall(contact: Profile, video: Boolean = false) {
        // Only one call at a time.
        if (call.value != null) {
            say("Já existe uma chamada em andamento.", important = true)
            return
        }
        try {
            // The server's call object becomes current before ringing starts.
            call.value = api.startCall(contact.id, video)
            startRing(outgoing = true)
            say("${if (video) "Chamada de vídeo para" else "Chamando"} ${contact.label}...", important = true)
            refreshServiceNotification()
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível ligar: ${e.message}", important = true)
        }
    }

    suspend fun toggleCamera() {
        if (!callConnected.value) {
            say("A câmera funciona durante uma chamada conectada.", important = true)
            return
        }
        try {
            val enabled = !voice.cameraOn.value
            voice.setCamera(enabled)
            say(if (enabled) "Câmera ligada." else "Câmera desligada.", important = true)
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível usar a câmera: ${e.message}", important = true)
        }
    }

    fun acceptCall() {
        scope.launch { acceptRingingCall() }
    }

    fun declineOrEndCall() {
        scope.launch { declineOrEndCallNow() }
    }

    suspend fun toggleCallMute() {
        val current = call.value ?: return
        // Mute is recorded even before connecting. connectCallVoice applies it to the mic once
        // connected.
        callMuted.value = !callMuted.value
        // Applied to the mic only once connected; before that the flag is only stored.
        if (callConnected.value) {
            try {
                voice.setMic(!callMuted.value)
            } catch (e: Exception) {
            }
        }
        say(if (callMuted.value) "Microfone da chamada silenciado." else "Microfone da chamada ativado.", important = false)
        if (call.value?.id != current.id) return
    }
    suspend fun inviteToCall(contact: Profile) {
        val current = call.value
        if (current == null) {
            say("Você não está numa chamada.", important = true)
            return
        }
        try {
            // The invite returns the updated call, which replaces the current one.
            call.value = api.inviteToCall(current.id, contact.id)
            say(
                "Convite enviado para ${contact.label}. A chamada toca para essa pessoa por até 45 segundos.",
                important = true
            )
        } catch (e: Exception) {
            sounds.play("error")
            say("Convite não enviado: ${e.message}", important = true)
        }
    }

    private suspend fun pollCalls() {
        val calls = api.calls()
        // Only the first ringing or accepted call in the list is tracked.
        val tracked = calls.firstOrNull { it.state == "ringing" || it.state == "accepted" }
        val wasCall = call.value
        val myId = me.value?.id

        // A call that disappeared from the list is over.
        if (tracked == null) {
            // A local call missing from the list means it ended elsewhere.
            if (wasCall != null) endCallLocally("Chamada encerrada.")
            return
        }

        // A new ring needs this account to be the callee and a call id that differs from the local
        // one, so repeated polls of the same ringing call ring once.
        val isNewRinging = tracked.state == "ringing" && tracked.calleeId == myId && wasCall?.id != tracked.id
        call.value = tracked

        if (isNewRinging) {
            startRing(outgoing = false)
            val who = nameOf(tracked.callerId)
            val kind = if (tracked.video) "Chamada de vídeo recebida de " else "Chamada recebida de "
            say("$kind$who. Toque em Atender ou Recusar.", important = true)
            if (!foreground) {
                notifier.incomingCall(if (tracked.video) "$who (vídeo)" else who)
            }
        }

        // Accepted call not yet connected: join voice.
        if (tracked.state == "accepted" && !callConnected.value) {
            // Accepted but not yet connected: ringing stops and voice connects. connectCallVoice
            // ignores repeats.
            stopRing()
            notifier.cancelCall()
            connectCallVoice(tracked)
        }
        refreshServiceNotification()
    }

    suspend fun connectCallVoice(c: Call) {
        // Ignored unless accepted, not already connecting and not connected.
        if (c.state != "accepted" || connectingCall != null || callConnected.value) return
        connectingCall = c.id
        try {
            // Uses the server's room name if non-empty, otherwise "call-" followed by the call id.
            val room = c.room?.ifEmpty { null } ?: "call-${c.id}"
            val token = api.voiceToken(room)
            // This return is inside the try, and the finally still clears connectingCall.
            if (call.value?.id != c.id) return // call ended while connecting
            // A joined room is left, because the call joins through the same voice object.
            if (joinedRoom.value != null) {
                try { api.leaveRoomPresence() } catch (_: Exception) {}
                joinedRoom.value = null
                roomFeed.value = emptyList()
            }
            voice.join(token.url, token.token)
            // Applies any mute chosen before the connection.
            voice.setMic(!callMuted.value)
            callConnected.value = true
            callSeconds.value = 0
            callTimerJob?.cancel()
            callTimerJob = scope.launch {
                // The timer stops when the call disconnects or the job is cancelled.
                while (isActive && callConnected.value) {
                    delay(1_000)
                    callSeconds.value = callSeconds.value + 1
                }
            }
            sounds.play("callConnected")
            val kind = if (c.video) "Chamada de vídeo" else "Chamada de voz"
            val note = if (callMuted.value) " conectada com microfone silenciado." else " conectada."
            say("$kind$note", important = true)

            if (c.video) {
                try {
                    voice.setCamera(true)
                } catch (e: Exception) {
                    say("Não foi possível ligar a câmera: ${e.message}", important = true)
                }
            }
            refreshServiceNotification()
        } catch (e: Exception) {
            // The failure is spoken only while this call is still current.
            if (call.value?.id == c.id) say("Falha ao conectar áudio da chamada: ${e.message}", important = true)
        } finally {
            connectingCall = null
        }
    }

    /** Encerra a chamada só aqui: toca som e avisa. */
    internal suspend fun endCallLocally(message: String) {
        // Captured before the reset below.
        val wasConnected = callConnected.value
        stopRing()
        notifier.cancelCall()
        callTimerJob?.cancel()
        call.value = null
        callConnected.value = false
        callMuted.value = false
        // Voice is left only if the call was connected, so an unanswered call leaves room voice
        // alone.
        if (wasConnected) {
            // Falha ao sair do canal de voz não impede o encerramento local.
            try { voice.leave() } catch (e: Exception) { }
        }
        sounds.play("callEnded")
        say(message, true)
        refreshServiceNotification()
    }

    private val vibrator get() = app.getSystemService(Vibrator::class.java)

    /** Toca e vibra como em ligação até atender/recusar. Para sozinho se mudar o estado da chamada. */
    private fun startRing(outgoing: Boolean) {
        // Any earlier ring loop is replaced.
        ringJob?.cancel()
        val started = System.currentTimeMillis()
        ringJob = scope.launch {
            while (isActive) {
                if (callConnected.value) return@launch
                // The timeout is checked at the start of each cycle. A cycle is one ring cue, one
                // vibration, then 24 × 250 ms = 6 s of waiting, so the timeout fires between 45
                // and about 51 seconds after the start.
                if (System.currentTimeMillis() - started > 45_000L &&
                    !callConnected.value) {
                    call.value?.let { ringTimeout(it) }
                    return@launch
                }
                sounds.play("ring")
                // Outgoing calls use one 120 ms pulse. Incoming calls use two 160 ms pulses 120 ms
                // apart, and the waveform is not repeated because of -1.
                if (outgoing) vibrator?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE)) else vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 160, 120, 160), -1))
                repeat(24) {
                    // Checked every 250 ms, so a connect stops ringing quickly.
                    if (!isActive || callConnected.value) return@launch
                    delay(250)
                }
            }
        }
    }

    internal fun stopRing() { ringJob?.cancel(); ringJob = null }

    /** Tempo de toque esgotado: recusa ou encerra a chamada no servidor e avisa. */
    internal suspend fun ringTimeout(c: Call) {
        // The callee declines, and the caller ends.
        val incoming = c.calleeId == me.value?.id
        val otherName = nameOf(if (incoming) c.callerId else c.calleeId)

        // Falha no servidor não impede o encerramento local.
        try { api.callAction(c.id, if (incoming) "decline" else "end") } catch (e: Exception) { }
        notifier.cancelCall()
        // Only call is cleared, because callConnected stays false while ringing.
        call.value = null
        sounds.play(if (incoming) "callMissed" else "callNoAnswer")
        say(if (incoming) "Chamada perdida de $otherName." else "Chamada encerrada: $otherName não atendeu após 45 segundos.", true)
        refreshServiceNotification()
    }

    /** Pré-aquece o canal de voz do PTT do contato atual com a resposta do servidor. */
    suspend fun preparePtt() {
        pttGate.withLock {
            val contact = pttContact.value ?: return
            val gen = sessionGen
            // No preparation during a press, a transmission, a queue wait or an incoming channel.
            if (pttHeld || pttTransmitting.value || pttWaiting.value || pttIncomingKey != null) return
            // Already prepared and ready for this contact: nothing to do.
            if (preparedPttPeer == contact.id && voice.isPttReady(forPublish = true)) return
            try {
                val conf = api.pttReady(contact.id)
                // Session or contact changed during the request, so the result is discarded.
                if (gen != sessionGen || pttContact.value?.id != contact.id) return
                voice.preparePtt(conf)
                // A sessão mudou enquanto preparava: libera o canal recém-preparado.
                if (gen != sessionGen) voice.pttLeave() else preparedPttPeer = contact.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure clears the mark, so a later poll tries again.
                preparedPttPeer = null
            }
        }
    }

    // Push-to-talk start sequence: checks the state, takes the PTT gate, requests the floor,
    // and either activates it, stops it, or queues the request.
    suspend fun startPtt() {
        val contact = pttContact.value ?: run {
            say("Escolha um contato na aba Push to Talk primeiro.", true)
            return
        }
        // Repeated presses while one is in progress are ignored.
        if (pttHeld || pttTransmitting.value || pttWaiting.value) return
        if (recording.value) {
            say("Finalize a gravação de mensagem de voz antes de usar o PTT.", true)
            return
        }
        // The contact is already talking on an incoming channel, so the press is refused.
        if (pttIncomingKey != null && pttIncomingPeer == contact.id) {
            sounds.play("pttBusy")
            say("${contact.label} está falando. Espere terminar para falar.", true)
            return
        }
        val gen = sessionGen
        // pttHeld and pttWaiting are set before waiting on the gate, so a release during the wait
        // is detected inside.
        pttHeld = true
        pttWaiting.value = true
        try {
            pttGate.withLock {
                // Botão já solto ou contato trocado enquanto esperava o gate.
                if (!pttHeld || pttContact.value?.id != contact.id) {
                    pttWaiting.value = false
                    return
                }
                // Reusa a voz já preparada para este contato, se estiver pronta.
                val reuseVoice = (preparedPttPeer == contact.id) && voice.isPttReady(forPublish = true)
                // The floor request and, when voice is not ready, the connect request run
                // concurrently in coroutineScope. If the floor request throws, the connect is
                // cancelled before the error leaves the scope.
                val (req, micOpen) = coroutineScope {
                    // Mesma lógica: com voz pronta pula o /connect e o setup.
                    val connectDeferred = if (reuseVoice) null else async { api.pttReady(contact.id) }
                    val request = try {
                        startPttAcquire(this, reuseVoice, contact)
                    } catch (error: Exception) {
                        connectDeferred?.cancel()
                        throw error
                    }
                    val conn = connectDeferred?.await()
                    // The fresh connection is prepared once both answers have arrived.
                    if (conn != null) voice.preparePtt(conn)
                    request
                }
                if (gen != sessionGen) {
                    // Sessão mudou durante o pedido: só silencia o mic.
                    voice.mutePttNow()
                    return
                }
                pttChannel = req.channelKey
                pttGrant = req.grantId
                // Released during the request, so the floor just obtained is given back.
                if (!pttHeld) {
                    stopPttLocked()
                    return
                }
                if (req.status == "granted") {
                    activatePtt(contact, req.grantId, req.voice, micOpen)
                    return
                }
                // Any status other than granted or queued is treated as an invalid answer.
                if (req.status != "queued") throw ApiException(502, "Resposta PTT inválida.")
                // Fila: muta o mic antes de liberar o gate.
                voice.mutePttNow()
                try { voice.setPttMic(false) } catch (_: Exception) {}
                pttStartSounded = false
                sounds.play("pttBusy")
                say(req.message?.takeIf { it.isNotBlank() }
                    ?: "Aguarde sua vez. Continue segurando o botão; solte para cancelar.", true)
                // The queue wait runs in its own job outside the gate, with the captured
                // generation.
                pttQueueJob = scope.launch { pttQueueLoop(this, gen, contact) }
            }
        } catch (error: CancellationException) {
            // Any failure releases the floor; cancellation is rethrown after the release.
            releasePtt()
            throw error
        } catch (error: Exception) {
            releasePtt()
            sounds.play("error")
            say("Não foi possível iniciar o PTT: ${error.message}", true)
        }
    }

  // Stops again when the key was released or another contact was chosen while the channel was being prepared.
  internal suspend fun activatePtt(contact: Profile, grant: String?, connection: VoiceConnection?, micOpen: Boolean = false) {
    // A missing voice connection or grant aborts with 502.
    if (connection == null) throw ApiException(502, "Token do canal PTT ausente.")
    if (grant == null) throw ApiException(502, "Concessão PTT ausente.")
    pttGrant = grant
    // micOpen means the mic path is already set; otherwise the channel is prepared and the mic
    // opened here.
    if (!micOpen) voice.preparePtt(connection)
    preparedPttPeer = contact.id
    // The press and the contact are rechecked after each suspending step.
    if (!pttHeld || pttContact.value?.id != contact.id) return stopPttLocked()
    if (!micOpen) voice.setPttMic(true)
    if (!pttHeld) return stopPttLocked()
    pttWaiting.value = false
    pttTransmitting.value = true
    pttStarted = System.currentTimeMillis()
    // Plays once per transmission; stopPttLocked resets the flag.
    if (!pttStartSounded) {
      sounds.play("pttStart")
      pttStartSounded = true
    }
    say("Transmitindo PTT privado para ${contact.label}.", true)
    // Grant renewal starts once the transmission is live.
    startPttRenew()
    refreshServiceNotification()
  }
  private fun startPttRenew() {
    pttRenewJob?.cancel()
    pttRenewJob = scope.launch { pttRenewLoop(this) }
  }
  suspend fun releasePtt() {
    pttHeld = false
    // The mic is muted at once, before waiting for the gate.
    voice.mutePttNow()
    pttQueueJob?.cancel()
    pttQueueJob = null
    pttRenewJob?.cancel()
    pttRenewJob = null
    // NonCancellable lets the stop finish and release the floor even if the caller was cancelled.
    withContext(NonCancellable) {
      pttGate.withLock { stopPttLocked() }
    }
  }
  internal suspend fun stopPttLocked() {
    // Covers both a live transmission and a start cue already played; it decides whether the stop
    // cue plays.
    val wasActive = pttTransmitting.value || pttStartSounded
    val channel = pttChannel
    val grant = pttGrant
    pttTransmitting.value = false
    pttWaiting.value = false
    pttStartSounded = false
    pttChannel = null
    pttGrant = null
    voice.mutePttNow()
    try { voice.setPttMic(false) } catch (_: Exception) {}
    if (wasActive) {
      sounds.play("pttStop")
      say("Transmissão PTT encerrada.")
    }
    // The release is sent only when a channel was assigned, and its errors are ignored.
    if (channel != null) try {
      api.pttRelease(channel, grant)
    } catch (_: Exception) {}
    refreshServiceNotification()
  }

    private suspend fun pollPttIncoming() {
        // Skipped while this account holds the button or transmits.
        if (pttHeld || pttTransmitting.value) return
        val gen = sessionGen
        // Fetched outside the gate; the conditions are checked again inside.
        val r = api.pttIncoming()

        // The Mutex is not reentrant, so preparePtt, which takes pttGate itself, is called only
        // after this block.
        pttGate.withLock {
            if (gen != sessionGen) return@withLock
            // Hold/transmissão começou enquanto aguardava o lock; não mexe no canal.
            if (pttHeld || pttTransmitting.value) return@withLock
            if (r.active && r.voice != null) {
                val vc = r.voice
                // Mantém a conexão do canal anunciado pronta para ouvir.
                val newKey = pttIncomingKey != r.channelKey
                // Já pronto no mesmo canal: nada a fazer.
                val alreadyReady = pttIncomingKey == r.channelKey && voice.isPttReady(vc.room)
                // Prepared listen-only (allowPublish = false), unless the same channel is already
                // ready.
                if (!alreadyReady) {
                    voice.preparePtt(vc, allowPublish = false)
                    if (gen != sessionGen) { voice.pttLeave(); return@withLock }
                    pttIncomingKey  = r.channelKey
                    pttIncomingPeer = r.fromId
                    val name = r.fromName ?: "Contato"
                    pttIncomingFrom.value = name
                    // The cue, speech and heads-up play only for a new channel key; re-preparing
                    // the same key stays quiet.
                    if (newKey) {
                        sounds.play("pttIncoming")
                        say("PTT privado ao vivo de $name.", important = true)
                        // Heads-up só em background.
                        if (!foreground) notifier.pttIncoming(name)
                    }
                    // Atualiza a notificação de fundo.
                    refreshServiceNotification()
                }
            } else if (pttIncomingKey != null) {
                // Canal encerrado: limpa o estado de entrada.
                pttIncomingKey  = null
                pttIncomingPeer = null
                pttIncomingFrom.value = null
                // Sai do canal, a não ser que ele já esteja pronto para o contato PTT preparado.
                if (preparedPttPeer != pttContact.value?.id || !voice.isPttReady(forPublish = true)) {
                    // The channel is kept when it is the one prepared for the PTT contact and
                    // ready to publish.
                    try { voice.pttLeave() } catch (_: Exception) {}
                    preparedPttPeer = null
                }
                // Som de fim + retira a notificação.
                sounds.play("pttOver")
                // The incoming PTT notification is removed once the channel ends.
                notifier.cancelPtt()
                refreshServiceNotification()
            }
        }

        // Sem PTT de entrada ativo: prepara o PTT do contato.
        if (!r.active) preparePtt()
    }

    // Ações administrativas (kick, ban, move) direto pela Api. Erro → som de erro + aviso falado.
    suspend fun adminAction(kind: String, accountId: String?, email: String?, roomId: String? = null): Boolean {
        // kind selects kick, ban or move; a move without a room id sends an empty one.
        return try {
            when (kind) {
                "kick" -> api.adminKick(email, accountId)
                "ban"  -> api.adminBan(email, accountId)
                "move" -> api.adminMove(email, accountId, roomId ?: "")
            }
            true
        } catch (e: Exception) {
            sounds.play("error"); say("A ação de administrador falhou: ${e.message}", important = true)
            false
        }
    }

    // Horário ISO → "HH:mm" na hora local; sem fuso, assume UTC.
    fun timeOf(iso: String): String = try {
        // An offset counts as present when the text ends in Z, contains '+', or has '-' after the
        // T; otherwise Z is appended and UTC assumed. Example: a time part of 10:30:00 with no
        // offset, on a device at UTC−03:00, yields "07:30". Unparsable text gives an empty string.
        val hasOffset = iso.endsWith("Z") || iso.contains('+') || iso.substringAfter('T').contains('-')
        val utc = if (hasOffset) iso else "${iso}Z"
        // take(5) keeps HH:mm from LocalTime's text.
        OffsetDateTime.parse(utc)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalTime().toString().take(5)
    } catch (_: Exception) {
        ""
    }
}
