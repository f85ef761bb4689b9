package tech.dorravik.gstalk

import kotlinx.coroutines.flow.MutableStateFlow

object Core {
    private val joinedRoom = MutableStateFlow<Room?>(null)
    private val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    private val call = MutableStateFlow<Call?>(null)
    private val callConnected = MutableStateFlow(false)
    private var lastRoomMsgId = 0
    private var lastRoomRecId = 0

    lateinit var api: Api
    lateinit var voice: Voice
    private val myProfile = MutableStateFlow<Profile?>(null)

    /**
     * Entra/troca de sala. Dono, admin, quem pula a senha ou quem já está na sala
     * entram sem pedir a senha.
     */
    suspend fun enterRoom(room: Room, password: String?, skipPassword: Boolean): EnterResult {
        val me = myProfile.value
        // A null profile counts as neither admin nor owner, so the password is still required.
        if (room.hasPassword && !skipPassword && me?.isAdmin != true && room.ownerId != me?.id
            && joinedRoom.value?.id != room.id
        ) {
            // Returns before any API call so the caller can ask for the password and call again.
            if (password == null) return EnterResult.NEED_PASSWORD
            try {
                api.joinRoomWithPassword(room.id, password)
            } catch (e: ApiException) {
                sounds.play("error")
                // Only 403 is reported as a wrong password; any other status returns FAILED.
                if (e.status == 403) {
                    say("Senha incorreta. Você não entrou na sala ${room.title}.", important = true)
                    return EnterResult.WRONG_PASSWORD
                }
                say("Não foi possível entrar na sala: ${e.message}", important = true)
                return EnterResult.FAILED
            }
        }
        // Must be read before joinedRoom is overwritten below; otherwise re-entering would always
        // look like the same room.
        val changingRoom = joinedRoom.value?.id != room.id
        // Não troca de sala com uma chamada ativa.
        if (call.value != null && callConnected.value) {
            say("Encerre a chamada antes de entrar numa sala.", important = true)
            return EnterResult.FAILED
        }
        return try {
            if (changingRoom) {
                // Cursors and feed reset only on a real switch; re-entering the same room keeps
                // them.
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
                voice.setMusicMuted(prefs.roomMusicMuted)
            }
            try { api.pingRoomPresence(room.id) } catch (_: Exception) { }
            sounds.play("roomJoin")
            say("Você entrou na sala ${room.title}. Microfone fechado.")
            // Room list errors are ignored, but a feed load error reaches the catch and undoes the
            // join.
            try { loadRooms() } catch (_: Exception) { }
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

}
