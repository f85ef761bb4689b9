package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// App-wide brain: one voice connection at a time, audio signals.
object Core {
    lateinit var api: Api
    lateinit var voice: Voice

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val me = MutableStateFlow<Profile?>(null)
    private val joinedRoom = MutableStateFlow<Room?>(null)
    private val roomFeed = MutableStateFlow<List<FeedItem>>(emptyList())
    private val call = MutableStateFlow<Call?>(null)
    private val callConnected = MutableStateFlow(false)
    private val callMuted = MutableStateFlow(false)

    @Volatile
    private var foreground = false

    private val callSeconds = MutableStateFlow(0)
    private var callTimerJob: Job? = null

    private var connectingCall: String? = null

    suspend fun inviteToCall(contact: Profile) {
        val current = call.value
        if (current == null) {
            say("Você não está numa chamada.", important = true)
            return
        }
        try {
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
        // Only the first ringing or accepted call is tracked.
        val incoming = calls.firstOrNull { it.state == "ringing" || it.state == "accepted" }
        val wasCall = call.value
        val myId = me.value?.id

        // A call that disappeared from the list is over.
        if (incoming == null) {
            if (wasCall != null) endCallLocally("Chamada encerrada.")
            return
        }

        // Ring only for a call id not seen before and addressed to me, so later polls of the same
        // ringing call stay quiet.
        val isNewRinging = incoming.state == "ringing" && incoming.calleeId == myId && wasCall?.id != incoming.id
        call.value = incoming

        if (isNewRinging) {
            startRing(outgoing = false)
            val who = nameOf(incoming.callerId)
            val kind = if (incoming.video) "Chamada de vídeo recebida de " else "Chamada recebida de "
            say("$kind$who. Toque em Atender ou Recusar.", important = true)
            if (!foreground) {
                notifier.incomingCall(if (incoming.video) "$who (vídeo)" else who)
            }
        }

        // Accepted call not yet connected: join voice.
        if (incoming.state == "accepted" && !callConnected.value) {
            stopRing()
            notifier.cancelCall()
            connectCallVoice(incoming)
        }
        refreshServiceNotification()
    }

    suspend fun connectCallVoice(c: Call) {
        // The connectingCall guard stops repeated polls from starting a second join while one is
        // still fetching a token; finally always clears it, even on early return or failure.
        if (c.state != "accepted" || connectingCall != null || callConnected.value) return
        connectingCall = c.id
        try {
            // A null or empty room falls back to the call id, e.g. id "42" gives "call-42".
            val room = c.room?.ifEmpty { null } ?: "call-${c.id}"
            val token = api.voiceToken(room)
            // The call may have ended during the token request; returning here skips joining
            // voice, and finally still resets connectingCall.
            if (call.value?.id != c.id) return // call ended while connecting
            // Leave the room before joining call voice; a failure to leave is ignored so the call
            // can still connect.
            if (joinedRoom.value != null) {
                try { api.leaveRoomPresence() } catch (_: Exception) {}
                joinedRoom.value = null
                roomFeed.value = emptyList()
            }
            voice.join(token.url, token.token)
            voice.setMic(!callMuted.value)
            callConnected.value = true
            callSeconds.value = 0
            callTimerJob?.cancel()
            callTimerJob = scope.launch {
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
            // Stay silent if the call ended or changed meanwhile.
            if (call.value?.id == c.id) say("Falha ao conectar áudio da chamada: ${e.message}", important = true)
        } finally {
            connectingCall = null
        }
    }

}
