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

/**
 * Singleton holding all shared app state and the business logic.
 */
object Core {
    lateinit var app: Context
    lateinit var prefs: Prefs
    lateinit var api: Api
    lateinit var sounds: Sounds
    lateinit var voice: Voice
    lateinit var media: Media
    lateinit var notifier: Notifier
    private var initialized = false
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; Main.immediate
     * runs work on the main thread without redispatching when already there.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Session bookkeeping shared by the calls, PTT, typing and inbox logic.
    private var callTimerJob: Job? = null
    private var connectingCall: String? = null
    private var friendRequestsInitialized = false
    private var lastAudioItem: FeedItem? = null
    private var lastDmId = 0
    private var lastEventId: Int? = null
    private var lastNoteId = 0
    private var lastReadSent = 0
    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0
    internal var preparedPttPeer: String? = null
    internal var pttChannel: String? = null
    internal var pttGrant: String? = null
    @Volatile
    internal var pttHeld = false
    private var pttIncomingKey: String? = null
    private var pttIncomingPeer: String? = null
    private var pttQueueJob: Job? = null
    private var pttRenewJob: Job? = null
    internal var pttStartSounded = false
    internal var pttStarted = 0L
    internal var recordingPeer: String? = null
    private var recordingStart: Job? = null
    private var ringJob: Job? = null
    internal var sessionGen = 0
    internal var typingExpiryJob: Job? = null
    private var typingSendJob: Job? = null

    // ---------------- State ----------------
    val me = MutableStateFlow<Profile?>(null)
    val rooms = MutableStateFlow<List<Room>>(emptyList())
    val joinedRoom = MutableStateFlow<Room?>(null)
    val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    val contacts = MutableStateFlow<List<Profile>>(emptyList())
    val friendRequests = MutableStateFlow(FriendRequests())
    val activeContact = MutableStateFlow<Profile?>(null)
    val dmState = MutableStateFlow<DmState?>(null)
    val replyTo = MutableStateFlow<Message?>(null)
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationPreviews = MutableStateFlow<Map<String, ConversationPreview>>(emptyMap())
    @Volatile
    var messagesVisible = false
    private var lastDmMsgs: List<Message> = emptyList()
    private var lastDmNotes: List<VoiceNote> = emptyList()
    private var dmRevision = -1
    internal val pendingTypingKeys = mutableMapOf<String, Int>()
    private var peerTypingKeys = -1
    private val dmStateGate = Mutex()
    val pttContact = MutableStateFlow<Profile?>(null)
    val dmFeed = MutableStateFlow<List<FeedItem>>(emptyList())

    val call = MutableStateFlow<Call?>(null)
    val callConnected = MutableStateFlow(false)
    val callMuted = MutableStateFlow(false)
    val callSeconds = MutableStateFlow(0)

    val pttTransmitting = MutableStateFlow(false)
    val pttWaiting = MutableStateFlow(false)
    val pttIncomingFrom = MutableStateFlow<String?>(null)
    val recording = MutableStateFlow(false)

    val realtimeConnected = MutableStateFlow(false)
    /** Non-null when the server requires an app update. */
    val updateRequired = MutableStateFlow<String?>(null)

    // Every phrase passed to say(), with its importance flag.
    val spoken = MutableSharedFlow<Spoken>(extraBufferCapacity = 64)

    val musicChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    // Carries a message to show when the session ends.
    val loggedOut = MutableSharedFlow<String>(extraBufferCapacity = 4)

    internal var realtimeSupported = true
    internal val refreshGate = Mutex()
    private val recentlyRemoved = HashSet<String>()
    private val dmDrafts = mutableMapOf<String, String>()
    private val audioSpeeds = mutableMapOf<String, Float>()
    private var inboxMessageId = -1
    private var inboxNoteId = -1
    private var inboxSupported = true
    internal val pttGate = Mutex()

    @Volatile
    var foreground = false

    /** Speaks a message and publishes it on [spoken]. */
    fun say(text: String, important: Boolean = false) {
        Speech.say(app, text, important)
        // tryEmit never suspends the caller; a phrase that does not fit the 64-slot buffer is
        // dropped from the flow but has still been spoken above.
        spoken.tryEmit(Spoken(text, important))
    }

    /**
     * Null or empty id gives "Alguém", the signed-in user's id gives "Você", and an id not found
     * among contacts falls back to "Contato".
     */
    fun nameOf(id: String?) = when {
        id.isNullOrEmpty() -> "Alguém"
        me.value?.id == id -> "Você"
        else -> contacts.value.firstOrNull { it.id == id }?.label ?: "Contato"
    }

    // ---------------- Init ----------------
    fun init(context: Context) {
        // Runs once per process; later calls return here, so the collaborators built below are
        // never replaced. The flag is set before the lateinit fields are assigned.
        if (initialized) return
        initialized = true
        app = context.applicationContext
        prefs = Prefs(app)
        api = Api(prefs)
        sounds = Sounds(app, prefs)
        voice = Voice(app, prefs, scope)
        media = Media(app)
        notifier = Notifier(app)
        Effects.init(app)
        // Api callbacks are relaunched on scope so the handlers run on the main thread, whatever
        // thread Api invokes them from.
        api.onUpdateRequired = { reason ->
            scope.launch { handleUpdateRequired(reason) }
        }
        api.onAccountRemoved = { reason -> scope.launch { handleAccountRemoved(reason) } }
        api.onSessionExpired = { scope.launch { handleSessionExpired() } }
        voice.onReconnecting = { say("Reconectando a voz...") }
        voice.onReconnected = { say("Voz reconectada.") }
        // The room drop is announced only outside a call.
        voice.onDisconnected = {
            if (call.value == null && joinedRoom.value != null) say("A voz da sala foi desconectada.", important = true)
        }
    }

    // ---------------- Auth lifecycle ----------------
    fun serviceText(): String {
        val room = joinedRoom.value
        val activeCall = call.value
        // Branch order sets precedence: an active call wins over a joined room, which wins over
        // the plain connected text.
        return when {
            activeCall != null -> "Em chamada com ${nameOf(peerOf(activeCall))}"
            room != null -> "Na sala ${room.title}" + if (voice.micOn.value) " · microfone aberto" else ""
            api.isAuthenticated() -> "Conectado. Recebendo mensagens, PTT e chamadas."
            else -> "Desconectado."
        }
    }

    private fun refreshServiceNotification() {
        // Nothing is shown or started while signed out.
        if (!api.isAuthenticated()) return
        notifier.updateService(serviceText())
        // The second argument is true while room voice is connected, PTT is transmitting or a PTT
        // is incoming.
        GsService.start(app, voice.connected.value || pttTransmitting.value || pttIncomingFrom.value != null)
    }

    suspend fun login(email: String, password: String, remember: Boolean) {
        // If login throws, nothing is saved and no session starts; the trimmed email is used both
        // for login and storage.
        api.login(email.trim(), password, remember)
        prefs.lastEmail = email.trim(); prefs.rememberLogin = remember
        startSession()
    }

    suspend fun resume(): Boolean {
        if (api.isAuthenticated() && me.value != null) return true
        if (!api.resumeSession()) return false
        // A startSession failure is reported as false instead of propagating.
        try { startSession(); return true } catch (_: Exception) { return false }
    }

    fun ensureSessionFromService() {
        if (api.isAuthenticated()) return
        // The result of resume is ignored; this only triggers a background attempt.
        scope.launch { resume() }
    }

}
