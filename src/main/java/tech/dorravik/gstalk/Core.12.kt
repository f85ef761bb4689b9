package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Direct-message actions of the Core object: sending, editing, deleting, forwarding, pinning and
// uploading files, each reporting its result or failure to the user. It uses these members declared
// elsewhere in Core:
//   val sounds: Sounds
//   fun say(text: String, important: Boolean) (important has a default value)
//   suspend fun loadDmFeed(initial: Boolean)
//   suspend fun refreshDmState()
object Core {

    lateinit var api: Api

    /**
     * SupervisorJob keeps one failed launch from cancelling the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val activeContact = MutableStateFlow<Profile?>(null)
    val replyTo = MutableStateFlow<Message?>(null)

    // ---- Redação de mensagem -------------------------------------------

    /** Envia uma mensagem de texto na conversa ativa. */
    suspend fun sendDm(text: String): Boolean {
        val chat = activeContact.value ?: return false
        // Whitespace-only text is rejected silently and nothing reaches the api.
        val t = text.trim(); if (t.isEmpty()) return false
        return try {
            api.sendMessage(chat.id, t, replyTo.value?.id)
            // Cleared only on success, so the reply survives a failed send.
            replyTo.value = null
            sounds.play("msgSent")
            loadDmFeed(false)
            true
        } catch (e: Exception) {
            sounds.play("error"); say("Mensagem não enviada: ${e.message}", important = true); false
        }
    }

    /** Edita o texto de uma mensagem já enviada. */
    suspend fun editDm(m: Message, text: String) {
        try {
            api.editMessage(m.id, text.trim())
            say("Mensagem editada.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível editar: ${e.message}", important = true) }
    }

    /** Apaga uma mensagem (para mim, ou para todos com forAll). */
    suspend fun deleteDm(m: Message, forAll: Boolean) {
        try {
            api.deleteMessage(m.id, forAll)
            say(if (forAll) "Mensagem apagada para todos." else "Mensagem apagada para você.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível apagar: ${e.message}", important = true) }
    }

    /** Encaminha a mensagem para outro contato. */
    suspend fun forwardDm(m: Message, to: Profile) {
        try {
            api.forwardMessage(m.id, to.id)
            sounds.play("msgSent"); say("Mensagem encaminhada para ${to.label}.")
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível encaminhar: ${e.message}", important = true) }
    }

    /** Fixa (ou desafixa, com null) a mensagem na conversa ativa. */
    suspend fun pinDm(m: Message?) {
        // Without an active chat, this returns silently.
        val chat = activeContact.value ?: return
        try {
            api.pin(chat.id, m?.id)
            say(if (m == null) "Mensagem desafixada." else "Mensagem fixada.")
            refreshDmState()
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível: ${e.message}", important = true) }
    }

    /** Envia um arquivo/foto escolhido pelo usuário na conversa ativa. */
    suspend fun sendFile(ctx: Context, uri: Uri, name: String, size: Long, mime: String) {
        val chat = activeContact.value ?: run { say("Abra uma conversa primeiro.", important = true); return }
        // The limit is 314,572,800 bytes. The L suffix keeps the multiplication in Long.
        if (size > 300L * 1024 * 1024) { sounds.play("error"); say("O arquivo passa de 300 MB.", important = true); return }
        say("Enviando $name...")
        // Progress is announced once per 25% step.
        var lastBucket = -1
        try {
            // A blank mime type falls back to a generic binary type.
            api.uploadFile(ctx, chat.id, uri, name, size, mime.ifBlank { "application/octet-stream" }, replyTo.value?.id) { pct ->
                val bucket = pct / 25
                // Announces only when the 25% bucket changes, and never at 0 or 100. For example,
                // callbacks of 3, 20, 27 and 60 announce 3%, 27% and 60%.
                if (bucket != lastBucket && pct in 1..99) {
                    lastBucket = bucket
                    // The announcement goes through the Main-dispatched scope rather than running
                    // directly inside the upload callback.
                    scope.launch { say("$pct%") }
                }
            }
            // The reply target is cleared only after a successful upload, so a failed send keeps
            // it for a retry.
            replyTo.value = null
            sounds.play("msgSent"); say("Arquivo $name enviado.")
            loadDmFeed(false)
        } catch (e: Exception) { sounds.play("error"); say("Não foi possível enviar o arquivo: ${e.message}", important = true) }
    }

}
