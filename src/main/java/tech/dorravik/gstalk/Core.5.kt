package tech.dorravik.gstalk

import kotlinx.coroutines.flow.MutableStateFlow

object Core {
    lateinit var api: Api

    @Volatile
    var foreground = false

    private var lastEventId: Int? = null

    val me = MutableStateFlow<Profile?>(null)
    val rooms = MutableStateFlow<List<Room>>(emptyList())
    val joinedRoom = MutableStateFlow<Room?>(null)

    // Accounts that were kicked or banned; their later server_leave is not announced.
    private val recentlyRemoved = HashSet<String>()

    private suspend fun pollEvents() {
        val (nextId, events) = api.events(lastEventId)
        applyHistoryEpoch(api.lastHistoryEpoch)
        val messages = ArrayList<String>()
        val myAccountId = me.value?.id
        val announcePeople = prefs.announceConnections
        var sound: String? = null
        for (event in events) {
            // A null accountId never counts as the user's own event.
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
                    val old = event.detail ?: ""
                    loadRooms()
                    if (joinedRoom.value?.id == event.roomId) {
                        joinedRoom.value = joinedRoom.value?.copy(title = roomTitle)
                    }
                    if (!mine) "A sala $old agora se chama $roomTitle." else null
                }
                "room_deleted" -> {
                    val deletedJoinedRoom = event.roomId == joinedRoom.value?.id
                    if (deletedJoinedRoom) currentRoomDeleted()
                    val text = if (!mine) {
                        if (event.detail == "owner_left")
                            "A sala $roomTitle foi excluída porque quem criou saiu do servidor."
                        else
                            "A sala $roomTitle foi excluída."
                    } else null
                    loadRooms()
                    text
                }
                "moved" -> {
                    // Moves of other accounts are not announced.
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
                    // The id is recorded before its server_leave arrives, so that leave stays
                    // silent. Entries are only ever added here.
                    event.accountId?.let(recentlyRemoved::add)
                    if (!mine) if (event.kind == "kicked")
                        "$who foi desconectado do servidor por um administrador."
                    else
                        "$who foi banido do servidor por um administrador." else null
                }
                "announcement" -> {
                    val text = event.text
                    // Announcements are spoken at once as important, so they return null and stay
                    // out of the batch and its sound.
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
            // Join and leave lines also go to the room log, but only for the joined room.
            if (message != null && currentRoom &&
                (event.kind == "room_join" || event.kind == "room_leave")
            ) addRoomSystem(message)
            if (message != null) messages.add(message)
        }
        // The cursor advances only after the whole batch is handled. If api.events throws,
        // lastEventId is unchanged and the next poll asks from the same point.
        lastEventId = nextId
        if (messages.isNotEmpty()) {
            // Only the sound of the last announced event in the batch plays, because each branch
            // overwrites the same variable.
            sound?.let(sounds::play)
            // All announced events in a batch are spoken as one utterance, joined by spaces.
            say(messages.joinToString(" "))
        }
    }

}
