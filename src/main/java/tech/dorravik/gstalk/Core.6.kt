package tech.dorravik.gstalk

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Application core. Holds state and performs actions.
 */
object Core {

    /**
     * Both must be assigned before any call below, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: Api
    lateinit var voice: Voice

    private val rooms = MutableStateFlow<List<Room>>(emptyList())
    private val joinedRoom = MutableStateFlow<Room?>(null)
    private val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    private val call = MutableStateFlow<Call?>(null)

    /** The joined room was deleted while connected; unwind the voice path. */
    private suspend fun currentRoomDeleted() {
        // If a call is alive, don't touch the room's voice transport.
        if (call.value == null) {
            // Leave errors are swallowed so the room state below is cleared regardless.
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
        val joined = joinedRoom.value ?: return
        // Skip while a call holds the voice path or voice is disconnected, so a room swap never
        // disturbs a call.
        if (call.value != null || !voice.connected.value) return
        // A joined room missing from the fresh list is left alone here.
        val room = rooms.value.firstOrNull { it.id == joined.id } ?: return
        // Same mode: nothing to swap, so repeated room reloads fetch no token.
        if (room.audio == voice.mainAudio) return
        try {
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
        if (!voice.connected.value) {
            say("Entre numa sala de voz para medir a qualidade real.", important = true)
            return
        }
        val configured = "Configuração: ${voice.mainAudio.describe()}. "
        // With the microphone off nothing is sent, so a measurement would say nothing about the
        // mode.
        if (!voice.micOn.value) {
            say(configured + "Seu microfone está desativado, então nada está saindo agora. Abra o microfone e meça de novo.", important = true)
            return
        }
        say("Medindo a voz por 2 segundos. Fale normalmente.", important = true)
        val measured = try {
            voice.measureKbps()
        } catch (_: Exception) {
            // A failed measurement is reported as unavailable instead of aborting the
            // announcement.
            null
        }
        val result = measured?.let { "Saindo agora: $it kbps." } ?: "Não foi possível medir agora."
        say(configured + result, important = true)
    }

}
