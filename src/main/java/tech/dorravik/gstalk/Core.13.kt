package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Estado e ações compartilhadas pela camada de voz, mensagens, áudio e conexão. */
object Core {
    lateinit var api: Api
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @Volatile internal var foreground = false
    @Volatile internal var messagesVisible = false
    internal val me = MutableStateFlow<Profile?>(null)
    internal val activeContact = MutableStateFlow<Profile?>(null)

    internal val pttTransmitting = MutableStateFlow(false)
    internal val pttWaiting = MutableStateFlow(false)
    internal val recording = MutableStateFlow(false)
    internal var recordingPeer: String? = null
    private var recordingStart: Job? = null

    suspend fun downloadFile(ctx: Context, m: Message, dest: Uri) {
        val f = m.file ?: return
        say("Baixando ${f.name}...")
        var lastShown = -1
        try {
            api.downloadFile(ctx, f.id, dest) { pct ->
                val bucket = pct / 25
                if (bucket != lastShown && pct in 1..99) {
                    lastShown = bucket
                    scope.launch { downloadProgress(pct) }
                }
            }
            sounds.play("newMsg")
            say(
                "Arquivo ${f.name} salvo." +
                    if (m.receiverId == me.value?.id) " Ele foi apagado do servidor." else "",
                important = true
            )
            loadDmFeed(initial = false)
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível baixar: ${e.message}", important = true)
        }
    }

    private var inboxMessageId = -1
    private var inboxNoteId = -1
    private var inboxSupported = true
    private suspend fun checkInbox() {
        if (!inboxSupported) return
        val json = try {
            api.inbox(inboxMessageId, inboxNoteId)
        } catch (e: ApiException) {
            // 404 or 405 turns polling off for the life of this object. Other errors just skip
            // this round.
            if (e.status == 404 || e.status == 405) inboxSupported = false
            return
        }
        // Both cursors start at -1, so the first successful call only records the baseline.
        val first = inboxMessageId < 0 || inboxNoteId < 0
        // maxOf keeps a cursor from moving backwards if the server returns a lower id.
        inboxMessageId = maxOf(inboxMessageId, json.int("last_message_id"))
        inboxNoteId = maxOf(inboxNoteId, json.int("last_note_id"))
        if (first) return                     // não anuncia o que já existia antes

        val myId = me.value?.id
        val announce = mutableListOf<String>()
        var lastSender: String? = null
        // The "dmOpen" sound is used only if the open conversation is on screen and every new item
        // comes from the active contact. Any other sender clears this.
        var openedConversation = foreground && messagesVisible && activeContact.value != null
        val messagesArray = json.optJSONArray("messages")
        val messages = if (messagesArray == null) {
            emptyList()
        } else {
            val list = ArrayList<Message>(messagesArray.length())
            for (i in 0 until messagesArray.length()) {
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
                // The system notification is skipped only when the app is in the foreground and
                // the sender is the active contact.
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
        if (announce.isNotEmpty() && prefs.announcePrivateMessages) {
            sounds.play(if (openedConversation) "dmOpen" else "privateMsg")
            // With more than 3 items, the count and the last text are spoken, for example "5
            // mensagens privadas novas. A última: …".
            if (announce.size > 3) {
                say("${announce.size} mensagens privadas novas. A última: ${announce.last()}")
            } else {
                say(announce.joinToString(" "))
            }
            // The feed is refreshed only when the last sender is the active contact. A failure is
            // ignored so the announcement already made still stands.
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
        if (recording.value || !messagesVisible) return
        if (pttTransmitting.value || pttWaiting.value) {
            say("Encerre o PTT antes de gravar uma mensagem de voz.", important = true); return
        }
        // The flag is set before capture starts, so a second call returns early at the check
        // above.
        recordingPeer = peerId; recording.value = true
        recordingStart = scope.launch { startRecordingCapture() }
    }

    /** Encerra a gravação e envia a mensagem de voz. */
    suspend fun stopRecordingAndSend() {
        val peerId = recordingPeer ?: return
        // If capture never started or has already stopped, the recording is discarded instead of
        // sent.
        if (!media.isRecording) return cancelRecording()
        if (activeContact.value?.id != peerId) {
            return cancelRecording() // contato mudou no meio da gravação
        }
        // The peer is cleared before stopping, so a repeated call returns at the first check.
        recordingPeer = null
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
            api.createVoiceNote(peerId, "audio/ogg;codecs=opus", bytes)
        } catch (e: Exception) {
            sounds.play("error")
            say("Erro ao enviar mensagem de voz: ${e.message}", important = true)
            return
        }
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
        // The pending start is cancelled so capture cannot begin after the cancel.
        recordingStart?.cancel(); recordingStart = null
        val hadRecording = recording.value
        recordingPeer = null; media.cancelRecording(); recording.value = false
        // The discard sound plays only if a recording was active, but the message is always
        // spoken.
        if (hadRecording) sounds.play("voiceDiscard")
        say("Gravação cancelada.")
    }
}
