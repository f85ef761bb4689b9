package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Core {
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    private var foreground = false

    lateinit var api: Api


    val me = MutableStateFlow<Profile?>(null)


    val activeContact = MutableStateFlow<Profile?>(null)
    val dmState = MutableStateFlow<DmState?>(null)
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())

    private var lastDmId = 0
    private var lastDmMsgs = emptyList<Message>()
    private var lastDmNotes = emptyList<VoiceNote>()
    private var dmRevision = -1
    /**
 * Own key presses per contact not yet put on the wire.
 */
    private val pendingTypingKeys = mutableMapOf<String, Int>()


    // The keyboard is typing when the count moves, never when it is absolute.
    private var peerTypingKeys = -1
    private val dmStateGate = Mutex()
    private var typingSendJob: Job? = null
    private var typingExpiryJob: Job? = null
    private var sessionGen = 0
    private var lastReadSent = 0
    @Volatile
    private var messagesVisible = false
    private val dmFeed = MutableStateFlow<List<FeedItem>>(emptyList())

    suspend fun loadDmFeed(initial: Boolean) {
        val peer = activeContact.value ?: return
        val messages = api.messages(peer.id)
        val notes = api.voiceNotes(peer.id, 0)
        // The contact may change while the two requests suspend, so results for a contact that is
        // no longer open are dropped.
        if (activeContact.value?.id != peer.id) return
        lastDmMsgs = messages
        lastDmNotes = notes
        // The newest known id only moves forward; an empty or shorter list never lowers it.
        messages.maxOfOrNull { it.id }?.let { lastDmId = maxOf(lastDmId, it) }
        rebuildDmFeed()
        markDmReadIfVisible()
    }

    private fun rebuildDmFeed() {
        val entries = mutableListOf<Pair<String, FeedItem>>()
        lastDmMsgs.forEach { m ->
            entries.add(
                m.createdAt to FeedItem(
                    key = "dm-${m.id}",
                    sender = nameOf(m.senderId),
                    text = dmText(m),
                    seconds = timeOf(m.createdAt),
                    attId = 0,
                    scope = null,
                    codec = null,
                    highlight = false,
                    message = m,
                    senderId = null,
                ),
            )
        }
        lastDmNotes.forEach { note ->
            entries.add(
                note.createdAt to FeedItem(
                    key = "vn-${note.id}",
                    sender = nameOf(note.senderId),
                    text = "Mensagem de voz",
                    seconds = timeOf(note.createdAt),
                    attId = note.id,
                    scope = "dm",
                    codec = note.codec,
                    highlight = false,
                    message = null,
                    senderId = note.senderId,
                ),
            )
        }
        // Sorting is on the raw createdAt string. sortedBy is stable, so on equal timestamps
        // messages stay ahead of voice notes.
        dmFeed.value = entries
            .sortedBy { (k, _) -> k }
            .map { (_, item) -> item }
    }

    fun dmText(m: Message): String {
        val parts = mutableListOf<String>()
        m.forwardedFrom?.takeIf { it.isNotBlank() }?.let {
            parts += "Encaminhada de ${m.forwardedFrom}."
        }
        m.replyPreview?.takeIf { it.isNotBlank() }?.let {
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

    fun sizeText(b: Long): String = when {
        // 1_572_864 bytes gives "1.5 MB" (with the default locale's decimal mark), and 1536 bytes
        // gives "1 KB" by integer division.
        b >= 1_048_576 -> "%.1f MB".format(b / 1_048_576.0)
        b >= 1024 -> "${b / 1024} KB"
        else -> "$b bytes"
    }

    /** Typing state, typing clicks and delivery/read acks of the open
* conversation. Delivered is rendered but has no sound. */
    suspend fun refreshDmState() {
        dmStateGate.withLock {
            val peer = activeContact.value ?: return
            val s = api.dmState(peer.id)
            if (activeContact.value?.id != peer.id) return
            // A negative baseline means no count has been seen yet, so the first report only sets
            // it. From 5 to 8 keys, 3 clicks play.
            if (peerTypingKeys >= 0 && s.typingKeys > peerTypingKeys) {
                sounds.typingClicks(s.typingKeys - peerTypingKeys)
            }
            peerTypingKeys = s.typingKeys
            val old = dmState.value
            dmState.value = s
            // The announcement is spoken only when typing starts, not on every report.
            if (s.typing && old?.typing != true) say("${peer.label} está digitando.")
            // Every typing report restarts the expiry clock.
            typingExpiryJob?.cancel()
            typingExpiryJob = if (s.typing) scope.launch { typingExpiry() } else null
            // Reload when the revision moved past a known one; rebuild
            // when a delivered/read ack moved the pointers. This is what
            // makes "Lida." appear without polling the message list.
            if (dmRevision >= 0 && s.revision != dmRevision) {
                dmRevision = s.revision
                // loadDmFeed does not take dmStateGate, so calling it while holding the
                // non-reentrant Mutex cannot deadlock.
                loadDmFeed(initial = false)
            } else if (old == null ||
                old.peerRead != s.peerRead ||
                old.peerDelivered != s.peerDelivered
            ) {
                rebuildDmFeed()
            }
            dmRevision = s.revision
        }
    }

    /** Advance the read pointer to the newest peer message, but only
* when the conversation is actually on screen: read receipts are
* about being seen, not about a screen being mounted. */
    private suspend fun markDmReadIfVisible() {
        val peer = activeContact.value ?: return
        if (!foreground || !messagesVisible) return
        val myId = me.value?.id
        val newest = lastDmMsgs
            .filter { it.senderId != myId }
            .maxOfOrNull { it.id } ?: return
        // The pointer advances before the request, so a failed markRead is not sent again for the
        // same message.
        if (newest <= lastReadSent) return
        lastReadSent = newest
        try {
            api.markRead(peer.id, newest)
        } catch (e: Exception) {
            // Best effort: the unread badge is cleared regardless.
        }
        if ((unread.value[peer.id] ?: 0) > 0) {
            // Writing only when the count is non-zero avoids emitting an equal map to collectors.
            unread.value = unread.value + (peer.id to 0)
        }
    }

    /** Marks what is on screen as read. */
    fun onMessagesShown() {
        scope.launch { markMessagesShown() }
    }

    /** Called on each keystroke. Counts keys per contact; at most one
* send job runs at a time, carrying the total of the interval. */
    fun typingNow() {
        val peer = activeContact.value ?: return
        pendingTypingKeys[peer.id] = (pendingTypingKeys[peer.id] ?: 0) + 1
        // While a send job runs, further keys just accumulate in pendingTypingKeys for the next
        // send.
        if (typingSendJob?.isActive == true) return
        val gen = sessionGen
        typingSendJob = scope.launch { sendTyping(gen) }
    }
}
