package tech.dorravik.gstalk

import kotlinx.coroutines.flow.MutableStateFlow

object Core {
    lateinit var api: Api

    val me = MutableStateFlow<Profile?>(null)
    val joinedRoom = MutableStateFlow<Room?>(null)
    val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    val contacts = MutableStateFlow<List<Profile>>(emptyList())
    val friendRequests = MutableStateFlow(FriendRequests())
    val activeContact = MutableStateFlow<Profile?>(null)
    val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationPreviews = MutableStateFlow<Map<String, ConversationPreview>>(emptyMap())
    val pttContact = MutableStateFlow<Profile?>(null)
    val recording = MutableStateFlow(false)

    @Volatile
    private var foreground = false

    @Volatile
    private var messagesVisible = false

    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0
    private var friendRequestsInitialized = false

    // Rascunhos de mensagem por contato: entrar/sair do chat não perde o texto digitado.
    private val dmDrafts = mutableMapOf<String, String>()

    private fun addRoomSystem(text: String) {
        // The nanoTime suffix keeps each system item's id distinct from the others and from the
        // rm-/rr- ids.
        roomFeed.value = roomFeed.value + FeedItem("sys-${System.nanoTime()}", "Sistema", text, "", isSystem = true)
    }

    suspend fun loadRoomFeed(initial: Boolean) {
        val room = joinedRoom.value ?: return
        val msgs = api.roomMessages(room.id, if (initial) 0 else lastRoomMsgId)
        val recs = api.roomRecordings(room.id, if (initial) 0 else lastRoomRecId)
        // Both fetches suspend. If the user left or switched rooms in the meantime, the results
        // belong to another room and are dropped.
        if (joinedRoom.value?.id != room.id) return
        val myId = me.value?.id
        val items = mutableListOf<FeedItem>()
        val playCues = mutableListOf<String>()
        msgs.forEach { m ->
            if (m.id > lastRoomMsgId || initial) {
                val name = m.senderName ?: nameOf(m.senderId)
                items.add(FeedItem("rm-${m.id}", name, m.text, timeOf(m.createdAt)))
                // Não anuncia as próprias mensagens.
                if (!initial && m.senderId != myId) playCues.add("$name disse: ${m.text}")
                // maxOf keeps the cursor from moving backwards if ids arrive out of order.
                lastRoomMsgId = maxOf(lastRoomMsgId, m.id)
            }
        }
        recs.forEach { r ->
            if (r.id > lastRoomRecId || initial) {
                val name = nameOf(r.senderId)
                items.add(FeedItem("rr-${r.id}", name, "Gravação de voz", timeOf(r.createdAt), sourceId = r.id, sourceType = "room", codec = r.codec))
                if (!initial && r.senderId != myId) playCues.add("Gravação de voz de $name.")
                lastRoomRecId = maxOf(lastRoomRecId, r.id)
            }
        }
        // With nothing new, the feed is left as it is and nothing is announced.
        if (items.isEmpty()) return
        // Na primeira carga ordena o feed; depois, só acrescenta ao fim.
        roomFeed.value = if (initial) items.sortedBy { it.time } else roomFeed.value + items
        if (playCues.isNotEmpty() && prefs.announceRoomMessages) {
            sounds.play("newMsg")
            say(playCues.joinToString(" "))
        }
    }

    suspend fun loadContacts() {
        try {
            // If this call throws, unread counts and previews keep their previous values and
            // contacts still load.
            val conversations = api.conversations()
            val unreadMap = HashMap<String, Int>()
            val previewMap = HashMap<String, ConversationPreview>()
            for (i in 0 until conversations.length()) {
                val row = conversations.getJSONObject(i)
                val peerId = row.optString("peer_id")
                // Zera o não lido só com o papo realmente à vista; o resto vem do servidor.
                unreadMap[peerId] = if (peerId == activeContact.value?.id && foreground && messagesVisible) 0 else row.optInt("unread")
                previewMap[peerId] = ConversationPreview(row.optInt("last_id"), row.optString("last_text"), timeOf(row.optString("last_at")))
            }
            unread.value = unreadMap
            conversationPreviews.value = previewMap
        } catch (e: Exception) { /* falha silenciosa */ }
        // Captura a sessão antes de buscar os contatos: se ela mudar no meio,
        // o resultado é descartado em vez de aplicado.
        val session = me.value?.id
        val list = api.contacts()
        if (me.value?.id != session) return
        contacts.value = list
        // Descarta rascunhos de contatos que sumiram da lista.
        dmDrafts.keys.retainAll(list.map { it.id }.toSet())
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
        // Snapshot of the known incoming ids, taken before the fetch, used to tell which requests
        // are new.
        val seen = friendRequests.value.incoming.map { it.id }.toSet()
        val requests = api.friendRequests()
        // A logout or account switch during the fetch makes this result stale.
        if (me.value?.id != myId) return
        val newRequests = requests.incoming.filter { it.id !in seen }
        friendRequests.value = requests
        if (friendRequestsInitialized && newRequests.isNotEmpty()) {
            val message = if (newRequests.size == 1) "Nova solicitação de amizade de ${newRequests.first().label}." else "${newRequests.size} novas solicitações de amizade."
            say("$message Veja em Mensagens, Ver minhas solicitações de amizade.")
            sounds.play("newMsg")
            // Sound and speech always play; the system notice is added only when the app is in the
            // background.
            if (!foreground) notifier.notice("Solicitação de amizade", message)
        }
        // This is set after the first pass, so requests already pending at login are stored but
        // not announced.
        friendRequestsInitialized = true
    }
}
