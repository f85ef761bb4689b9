package tech.dorravik.gstalk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Core {
    lateinit var api: Api
    lateinit var voice: Voice
    private var sessionGen = 0
    private var preparedPttPeer: String? = null
    private val pttGate = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val me = MutableStateFlow<Profile?>(null)
    private val pttContact = MutableStateFlow<Profile?>(null)
    private val call = MutableStateFlow<Call?>(null)
    private val callConnected = MutableStateFlow(false)
    private val callMuted = MutableStateFlow(false)
    private val pttTransmitting = MutableStateFlow(false)
    @Volatile private var pttHeld = false
    private val pttWaiting = MutableStateFlow(false)
    private var pttIncomingKey: String? = null
    private var callTimerJob: Job? = null
    private var ringJob: Job? = null

    /** Encerra a chamada só aqui: toca som e avisa. */
    private suspend fun endCallLocally(message: String) {
        val wasConnected = callConnected.value
        stopRing()
        notifier.cancelCall()
        callTimerJob?.cancel()
        call.value = null
        callConnected.value = false
        callMuted.value = false
        if (wasConnected) {
            // Falha ao sair do canal de voz não impede o encerramento local.
            try { voice.leave() } catch (e: Exception) { }
        }
        sounds.play("callEnded")
        say(message, true)
        refreshServiceNotification()
    }

    /** Toca e vibra como em ligação até atender/recusar. Para sozinho se mudar o estado da chamada. */
    private fun startRing(outgoing: Boolean) {
        ringJob?.cancel()
        val started = System.currentTimeMillis()
        ringJob = scope.launch {
            while (isActive) {
                if (callConnected.value) return@launch
                if (System.currentTimeMillis() - started > 45_000L &&
                    !callConnected.value) {
                    call.value?.let { ringTimeout(it) }
                    return@launch
                }
                sounds.playOnce("ring")
                if (outgoing) vibrator.vibrateOnce(120) else vibrator.vibrateWaveform(longArrayOf(0, 160, 120, 160), -1)
                repeat(24) {
                    if (!isActive || callConnected.value) return@launch
                    delay(250)
                }
            }
        }
    }

    private fun stopRing() { ringJob?.cancel(); ringJob = null }

    /** Tempo de toque esgotado: recusa ou encerra a chamada no servidor e avisa. */
    private suspend fun ringTimeout(c: Call) {
        val incoming = c.calleeId == me.value?.id
        val otherName = nameOf(if (incoming) c.callerId else c.calleeId)

        // Falha no servidor não impede o encerramento local.
        try { api.callAction(c.id, if (incoming) "decline" else "end") } catch (e: Exception) { }
        notifier.cancelCall()
        call.value = null
        sounds.play(if (incoming) "callMissed" else "callNoAnswer")
        say(if (incoming) "Chamada perdida de $otherName." else "Chamada encerrada: $otherName não atendeu após 45 segundos.", true)
        refreshServiceNotification()
    }

    /** Pré-aquece o canal de voz do PTT do contato atual com a resposta do servidor. */
    suspend fun preparePtt() {
        pttGate.withLock {
            val contact = pttContact.value ?: return
            val gen = sessionGen
            if (pttHeld || pttTransmitting.value || pttWaiting.value || pttIncomingKey != null) return
            if (preparedPttPeer == contact.id && voice.isPttReady(allowPrepared = true)) return
            try {
                val conf = api.pttReady(contact.id)
                if (gen != sessionGen || pttContact.value?.id != contact.id) return
                voice.preparePtt(conf)
                // A sessão mudou enquanto preparava: libera o canal recém-preparado.
                if (gen != sessionGen) voice.pttLeave() else preparedPttPeer = contact.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                preparedPttPeer = null
            }
        }
    }

}
