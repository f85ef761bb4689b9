package tech.dorravik.gstalk

import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the object Core: the room and call state, and the
// actions that leave, message, create, rename and delete rooms and toggle the microphone.
// Members used here that are declared elsewhere in the object:
//   val sounds: Sounds  (getSounds())
//   fun say(text: String, important: Boolean = false)
//   private fun refreshServiceNotification()
//   private suspend fun currentRoomDeleted()
//   suspend fun loadRooms()
//   suspend fun loadRoomFeed(initial: Boolean)
object Core {
    lateinit var api: Api
    lateinit var voice: Voice
    val joinedRoom = MutableStateFlow<Room?>(null)
    val call = MutableStateFlow<Call?>(null)
    val callMuted = MutableStateFlow(false)
    val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())

    suspend fun leaveRoom() {
        // Does nothing when no room is joined.
        val r = joinedRoom.value ?: return
        // Voice is left here only when no call is active, so a running call keeps its connection.
        // Each remote step swallows its own failure, so leaving always clears the local state.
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
            // The sound and message use the state setMic returns, not the state requested.
            val on = voice.setMic(!voice.micOn.value)
            sounds.play(if (on) "micOpen" else "micClose")
            say(if (on) "Microfone ativado." else "Microfone desativado.", important = true)
            // callMuted follows the microphone only during a call; outside a call it is left
            // unchanged.
            if (call.value != null) callMuted.value = !on
            refreshServiceNotification()
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível usar o microfone: ${e.message}", important = true) }
    }

    suspend fun sendRoomText(text: String): Boolean {
        val r = joinedRoom.value
        if (r == null) { say("Entre numa sala para mandar mensagens.", important = true); return false }
        val body = text.trim()
        // Whitespace-only text is rejected silently, with no announcement.
        if (body.isEmpty()) return false
        try {
            api.sendRoomMessage(r.id, body)
            sounds.play("msgSent")
            loadRoomFeed(initial = false)
            return true
        } catch (e: Exception) { sounds.play("error"); say("Mensagem não enviada: ${e.message}", important = true); return false }
    }

    suspend fun createRoom(title: String, password: String?, audio: RoomAudio? = null): Room? {
        return try {
            // A blank password is sent as null, so the room is created without one.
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
            // The deleted room's local cleanup runs before the list reloads.
            if (joinedRoom.value?.id == room.id) currentRoomDeleted()
            loadRooms()
            sounds.play("roomLeave")
            say("Sala ${room.title} excluída.")
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível excluir: ${e.message}", important = true) }
    }
}
