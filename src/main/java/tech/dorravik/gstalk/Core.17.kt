package tech.dorravik.gstalk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Push-to-talk start sequence: checks the state, takes the PTT gate, requests the floor,
// and either activates it, stops it, or queues the request.
object Core {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @JvmField var voice: Voice? = null

    // State
    private val pttContact = MutableStateFlow<Profile?>(null)
    private val pttTransmitting = MutableStateFlow(false)
    private val pttWaiting = MutableStateFlow(false)
    private val recording = MutableStateFlow(false)
    private val pttGate = Mutex()
    @Volatile private var pttHeld = false
    private var pttGrant: String? = null
    private var pttChannel: String? = null
    private var pttStartSounded = false
    private var preparedPttPeer: String? = null
    private var pttIncomingKey: String? = null
    private var pttIncomingPeer: String? = null
    private var pttQueueJob: Job? = null
    /** Geração da sessão: se mudar enquanto o pedido de PTT está em curso, o resultado é descartado. */
    private var sessionGen = 0

    suspend fun startPtt() {
        val contact = pttContact.value ?: run {
            say("Escolha um contato na aba Push to Talk primeiro.", true)
            return
        }
        if (pttHeld || pttTransmitting.value || pttWaiting.value) return
        if (recording.value) {
            say("Finalize a gravação de mensagem de voz antes de usar o PTT.", true)
            return
        }
        if (pttIncomingKey != null && pttIncomingPeer == contact.id) {
            getSounds().play("pttBusy")
            say("${contact.label} está falando. Espere terminar para falar.", true)
            return
        }
        // Captured before any suspension; if sessionGen differs once the request returns, the
        // result is discarded instead of applied.
        val gen = sessionGen
        // Both are set before waiting on the gate, so a repeated press returns at the check above
        // instead of queueing a second request.
        pttHeld = true
        pttWaiting.value = true
        try {
            pttGate.withLock {
                // Botão já solto ou contato trocado enquanto esperava o gate.
                if (!pttHeld || pttContact.value?.id != contact.id) {
                    pttWaiting.value = false
                    return
                }
                // Reusa a voz já preparada para este contato, se estiver pronta.
                val reuseVoice = (preparedPttPeer == contact.id) && getVoice().isPttReady(strict = true)
                val (req, isContinuation) = coroutineScope {
                    // Mesma lógica: com voz pronta pula o /connect e o setup.
                    val connectDeferred = if (reuseVoice) null else async { api.pttConnect(contact.id) }
                    val request = try {
                        api.pttRequest(contact.id)
                    } catch (error: Exception) {
                        // If the floor request fails, the pending connect is cancelled before the
                        // error is rethrown.
                        connectDeferred?.cancel()
                        throw error
                    }
                    val conn = connectDeferred?.await()
                    if (conn != null) getVoice().setupPtt(conn, contact.id)
                    Pair(request, reuseVoice)
                }
                if (gen != sessionGen) {
                    // Sessão mudou durante o pedido: só silencia o mic.
                    getVoice().mutePttNow()
                    return
                }
                // Channel and grant are stored before the release check, so stopPttLocked sees
                // them when the button was let go during the request.
                pttChannel = req.channelKey
                pttGrant = req.grantId
                if (!pttHeld) {
                    stopPttLocked()
                    return
                }
                if (req.status == "granted") {
                    activatePtt(contact, req.grantId, req.voice, isContinuation)
                    return
                }
                // Any status other than granted or queued goes to the generic handler below:
                // releasePtt, error sound and message.
                if (req.status != "queued") throw ApiException(502, "Resposta PTT inválida.")
                // Fila: muta o mic antes de liberar o gate.
                getVoice().mutePttNow()
                try { getVoice().setPttMic(false) } catch (_: Exception) {}
                pttStartSounded = false
                getSounds().play("pttBusy")
                say(req.message?.takeIf { it.isNotBlank() }
                    ?: "Aguarde sua vez. Continue segurando o botão; solte para cancelar.", true)
                // Runs in the Core scope, so the wait outlives this call and the gate; it receives
                // gen to detect a session change.
                pttQueueJob = scope.launch { queuedPttWait(gen, contact) }
            }
        } catch (error: CancellationException) {
            // The PTT is released even on cancellation, and the cancellation is then rethrown.
            releasePtt()
            throw error
        } catch (error: Exception) {
            releasePtt()
            getSounds().play("error")
            say("Não foi possível iniciar o PTT: ${error.message}", true)
        }
    }
}
