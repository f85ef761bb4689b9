package tech.dorravik.gstalk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Núcleo do app: estado observável da sessão + chamadas de API.
 */
object Core {
    lateinit var api: Api
    private val recording = MutableStateFlow(false)

    // ---- Estado observável da sessão ----
    private val me = MutableStateFlow<Profile?>(null)
    private val activeContact = MutableStateFlow<Profile?>(null)
    private val dmState = MutableStateFlow<DmState?>(null)
    private val replyTo = MutableStateFlow<Message?>(null)
    val dmDrafts: MutableMap<String, String> = mutableMapOf()
    private var lastDmMsgs: List<Message> = emptyList()
    private var lastDmNotes: List<VoiceNote> = emptyList()
    var lastDmId = 0 ; private set
    var lastNoteId = 0 ; private set
    private var dmRevision = -1
    private var peerTypingKeys = -1
    private var typingExpiryJob: Job? = null
    private val dmFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    private var lastReadSent = 0
    private var recordingPeer: String? = null
    private var lastAudioItem: FeedItem? = null

    suspend fun friendship(action: String, userId: String): Boolean {
        // The id is captured before the request so a session change while it runs can be detected
        // afterwards.
        val myId = me.value?.id ?: return false
        try {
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
            // Rethrown so coroutine cancellation is not reported as a failed action with an error
            // sound. It must stay before the generic Exception catch, which would otherwise catch
            // it.
            throw e
        } catch (e: Exception) {
            sounds.play("error")
            say("N\u00e3o foi poss\u00edvel atualizar a amizade: ${e.message}", true)
            return false
        }
    }

    suspend fun repeatLastAudio() {
        // The local copy allows a smart cast and keeps the same item even if the field changes
        // during the suspension.
        val lastAudioItem = lastAudioItem
        if (lastAudioItem == null) {
            say("Nenhum \u00e1udio foi reproduzido ainda.", true)
            return
        }
        playAudio(lastAudioItem, fromStart = true)
    }

    suspend fun openConversation(contact: Profile) {
        // A recording for this same contact keeps running. Only a recording for a different
        // contact is discarded.
        if (recording.value && recordingPeer != contact.id) cancelRecording()
        activeContact.value = contact
        peerTypingKeys = -1
        typingExpiryJob?.cancel()
        // Cursors go back to zero and the revision to -1, so the initial load starts fresh and
        // does not continue from the previous contact's ids.
        lastDmId = 0; lastNoteId = 0; dmRevision = -1; lastReadSent = 0
        dmState.value = null; replyTo.value = null; lastDmMsgs = emptyList(); lastDmNotes = emptyList(); dmFeed.value = emptyList()
        loadDmFeed(initial = true)
        // A failed state refresh does not stop the conversation from opening, because the feed is
        // already loaded.
        try { refreshDmState() } catch (e: Exception) {}
    }
    fun closeConversation() {
        if (recording.value) cancelRecording()
        activeContact.value = null
        peerTypingKeys = -1
        typingExpiryJob?.cancel()
        dmFeed.value = emptyList(); dmState.value = null; replyTo.value = null
    }

}
