package tech.dorravik.gstalk

import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Core {

    private var sessionGen = 0

    private val pttContact        = MutableStateFlow<Profile?>(null)
    private var preparedPttPeer: String? = null
    private val pttTransmitting   = MutableStateFlow(false)
    private val pttIncomingFrom   = MutableStateFlow<String?>(null)
    // PTT de entrada anunciado pelo servidor: chave do canal e peer de origem.
    private var pttIncomingKey:  String? = null
    private var pttIncomingPeer: String? = null
    lateinit var api: Api
    lateinit var voice: Voice
    // Flag de foreground. Em foreground evitamos a heads-up do PTT de entrada.
    @Volatile private var foreground = false

    // Mutex que serializa o tratamento do PTT de entrada.
    private val pttGate = Mutex()
    // Flag do hold atual: true enquanto o usuário segura pra falar.
    @Volatile private var pttHeld = false

    private suspend fun pollPttIncoming() {
        // Quick exit before the network call; the same check is repeated under the lock because a
        // hold can start during the request.
        if (pttHeld || pttTransmitting.value) return
        // Snapshot the session counter before the request, so a response that arrives after the
        // session has changed is discarded.
        val gen = sessionGen
        val r = api.pttIncoming()

        pttGate.withLock {
            if (gen != sessionGen) return@withLock
            // Hold/transmissão começou enquanto aguardava o lock; não mexe no canal.
            if (pttHeld || pttTransmitting.value) return@withLock
            if (r.active && r.voice != null) {
                val vc = r.voice
                // Mantém a conexão do canal anunciado pronta para ouvir.
                val newKey = pttIncomingKey != r.channelKey
                // Já pronto no mesmo canal: nada a fazer.
                val alreadyReady = pttIncomingKey == r.channelKey && voice.isPttReady(vc.room)
                if (!alreadyReady) {
                    voice.preparePtt(vc, isPeer = false)
                    // preparePtt suspends, so the session may have changed meanwhile; the channel
                    // just prepared is left so it does not outlive its session.
                    if (gen != sessionGen) { voice.pttLeave(); return@withLock }
                    pttIncomingKey  = r.channelKey
                    pttIncomingPeer = r.fromId
                    val name = r.fromName ?: "Contato"
                    pttIncomingFrom.value = name
                    // newKey was computed before pttIncomingKey is overwritten, so the sound,
                    // speech and heads-up fire once per channel, not on every re-prepare.
                    if (newKey) {
                        sounds.play("pttIncoming")
                        say("PTT privado ao vivo de $name.", important = true)
                        // Heads-up só em background.
                        if (!foreground) notifier.pttIncoming(name)
                    }
                    // Atualiza a notificação de fundo.
                    refreshServiceNotification()
                }
            } else if (pttIncomingKey != null) {
                // Canal encerrado: limpa o estado de entrada.
                pttIncomingKey  = null
                pttIncomingPeer = null
                pttIncomingFrom.value = null
                // Sai do canal, a não ser que ele já esteja pronto para o contato PTT preparado.
                if (preparedPttPeer != pttContact.value?.id || !voice.isPttReady(isPeer = true)) {
                    // Leave errors are ignored so the cleanup, sound and notification still run.
                    try { voice.pttLeave() } catch (_: Exception) {}
                    preparedPttPeer = null
                }
                // Som de fim + retira a notificação.
                sounds.play("pttOver")
                notifier.cancelPtt()
                refreshServiceNotification()
            }
        }

        // Sem PTT de entrada ativo: prepara o PTT do contato.
        if (!r.active) preparePtt()
    }


    // Ações administrativas (kick, ban, move) direto pela Api. Erro → som de erro + aviso falado.
    suspend fun adminAction(kind: String, accountId: String, email: String, roomId: String? = null): Boolean {
        return try {
            when (kind) {
                "kick" -> api.adminKick(email, accountId)
                "ban"  -> api.adminBan(email, accountId)
                "move" -> api.adminMove(email, accountId, roomId ?: "")
            }
            true
        } catch (e: Exception) {
            sounds.play("error"); say("A ação de administrador falhou: ${e.message}", important = true)
            false
        }
    }

    // Horário ISO → "HH:mm" na hora local; sem fuso, assume UTC.
    fun timeOf(iso: String): String = try {
        // The '-' is only looked for after 'T' because the date part always contains hyphens. For
        // example, "T12:30:00" with no offset gets "Z" and shows "09:30" in a UTC-3 zone.
        val hasOffset = iso.endsWith("Z") || iso.contains('+') || iso.substringAfter('T').contains('-')
        val utc = if (hasOffset) iso else "${iso}Z"
        OffsetDateTime.parse(utc)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalTime().toString().take(5)
    } catch (_: Exception) {
        ""
    }
}
