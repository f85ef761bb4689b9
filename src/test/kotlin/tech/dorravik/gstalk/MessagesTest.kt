/*
 * Exercises the Mensagens tab against the relay: friend requests, unread counts, sending, replies,
 * edits, pins, deletion, forwarding, search, files and voice notes. Each test signs in and opens
 * the app on the tab with Alt+2, and most then open a conversation through chatWith. Peers stand
 * for other accounts and act over the relay's HTTP api with Peer.call. Results are checked on
 * screen and through what a peer reads back from the relay. The class-level Config installs
 * host.RecordingMediaRecorder as a shadow for the voice-note test.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [host.RecordingMediaRecorder::class])
class MessagesTest : AppTest() {
    /** MainActivity on the Mensagens tab, reached with Alt+2. */
    private fun openApp(): MainActivity {
        launchMainActivity()
        key(KeyEvent.KEYCODE_2, KeyEvent.META_ALT_ON)
        // Waiting until the tab's view is shown keeps later row lookups from running against a
        // hidden page.
        waitFor { act.messages.view.isShown }
        return act
    }

    /** The contact row or message bubble showing [text] (or a line holding it), once it is on screen. */
    private fun MainActivity.shown(text: String, exact: Boolean = false): View {
        var v: View? = null
        waitFor {
            // TextViews are skipped and a click listener is required, so the match is the
            // clickable row or bubble around the text, not the label inside it. With exact false,
            // any text containing [text] matches; for example, "@caio" matches a row line that
            // holds it.
            v = window.decorView.all().firstOrNull { it.isShown && it.hasOnClickListeners() && it !is TextView && it.texts().any { t -> t == text || !exact && text in t } }
            v != null
        }
        // The wait only ends once v is set, so the !! holds.
        return v!!
    }

    private fun MainActivity.tap(text: String) = shown(text).performClick()

    /** Opens the conversation with [peer] by tapping its row in the contact list. */
    private fun chatWith(peer: Peer) = openApp().apply { shown(peer.username, exact = true).performClick(); waitFor { Core.messagesVisible } }

    /**
     * Returns the relay's id for the new message, which tests compare with read marks and reply
     * targets.
     */
    private fun Peer.send(to: String, text: String) =
        JSONObject(call("POST", "/v1/messages", JSONObject().put("recipient_id", to).put("text", text))).getInt("id")

    /**
     * Turns a JSON array reply into a list of its objects, in the relay's order.
     */
    private fun Peer.list(path: String) = JSONArray(call("GET", path)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun friendsByRequestAndAcceptance() {
        signIn()
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        // caio sends his request to the app's account before the app opens, so the first load
        // already counts one received request in the button label.
        caio.call("POST", "/v1/friends/requests", JSONObject().put("user_id", me))
        val act = openApp()
        press("Ver minhas solicitações de amizade (1 recebida)")
        choose("Solicitações de amizade", "Recebida de caio")
        choose("Solicitação de caio", "Aceitar")
        // Acceptance is confirmed from caio's side: the app's account must be among caio's
        // contacts.
        waitFor { caio.list("/v1/contacts").any { it.getString("id") == me } }
        act.shown("@caio")

        val bia = Peer(relay, "bia@exemplo.com", "bia")
        press("Ver minhas solicitações de amizade")
        choose("Solicitações de amizade", "Adicionar contato")
        answer("Adicionar contato", "bia")
        choose("Enviar solicitação de amizade", "bia")
        // bia accepts over the api only after her incoming list holds exactly the app's request.
        waitFor { JSONObject(bia.call("GET", "/v1/friends/requests")).getJSONArray("incoming").length() == 1 }
        bia.call("POST", "/v1/friends/requests/$me/accept", JSONObject())
        act.shown("@bia")
        // bia is expected before caio even though caio became a contact first, so the list is not
        // in acceptance order.
        assertEquals(listOf("bia", "caio"), Core.contacts.value.map { it.label })
    }

    @Test
    fun peerTextShowsInListWithUnreadThenInConversation() {
        val bia = signInWithBia()
        val act = openApp()
        // The message is sent after the app is open, so the contact row must update live.
        val id = bia.send(me, "Chegou?")
        val row = act.shown("Chegou?")
        // The row's texts must include an unread count of "1"; the full text list serves as the
        // failure message.
        assertTrue(row.texts().toString(), "1" in row.texts())
        row.performClick()
        waitFor { Core.messagesVisible }
        act.shown("Chegou?")
        // Opening the conversation must move the read mark that bia sees to exactly this message's
        // id.
        waitFor { JSONObject(bia.call("GET", "/v1/conversations/$me/state")).getInt("peer_last_read_id") == id }
        // The app's own unread count for bia must also drop to 0.
        waitFor { Core.unread.value[bia.id] == 0 }
    }

    @Test
    fun typedTextIsSentAndBlankIsNot() {
        val bia = signInWithBia()
        val act = chatWith(bia)
        // Input of only spaces, sent with Enviar, must send nothing; the check at the end of the
        // first part expects a single message.
        act.messages.input.setText("   ")
        press("Enviar")
        act.messages.input.setText("Olá, Bia")
        press("Enviar")
        // The input is cleared once the send has gone through.
        waitFor { act.messages.input.text.isEmpty() }
        act.shown("Olá, Bia")
        assertEquals(listOf("Olá, Bia"), bia.list("/v1/messages/$me").map { it.getString("text") })

        // One press of a hardware keyboard's Enter (down, then up) sends once.
        act.messages.input.setText("Enter rápido")
        // The jobs from before are noted, so the jobs started by the two key events can be told
        // apart.
        val before = screenJobs()
        act.messages.input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        act.messages.input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // The test waits for every job the Enter key started instead of a fixed time, so a
        // duplicate send would already be in the list checked below.
        val sends = screenJobs() - before
        waitFor { sends.all { it.isCompleted } }
        // Exactly two messages are expected: one Enter press (down and up) must send once, not
        // once per key event.
        assertEquals(listOf("Olá, Bia", "Enter rápido"), bia.list("/v1/messages/$me").map { it.getString("text") })
    }

    @Test
    fun replyThenEditOwnMessage() {
        val bia = signInWithBia()
        val asked = bia.send(me, "Que horas?")
        val act = chatWith(bia)
        // Tapping a bubble opens its options dialog.
        act.tap("Que horas?")
        choose("Opções da mensagem", "Responder")
        // The reply banner names the quoted sender and text before the reply is typed.
        waitFor { "Respondendo a bia: Que horas?" in act.messages.view.texts() }
        act.messages.input.setText("Às oito")
        press("Enviar")
        // The reply is stored with reply_to_id set to the asked message's id.
        waitFor { bia.list("/v1/messages/$me").any { it.optInt("reply_to_id") == asked && it.getString("text") == "Às oito" } }

        act.tap("Às oito")
        choose("Opções da mensagem", "Editar")
        answer("Editar mensagem", "Às nove")
        // The bubble marks the edit with "(editada)", while the relay keeps the text without that
        // mark.
        act.shown("Às nove (editada)")
        assertEquals("Às nove", bia.list("/v1/messages/$me").last().getString("text"))
    }

    @Test
    fun pinThenDeleteForEveryone() {
        val bia = signInWithBia()
        val act = chatWith(bia)
        act.messages.input.setText("Rua das Flores, 10")
        press("Enviar")
        act.tap("Rua das Flores, 10")
        choose("Opções da mensagem", "Fixar")
        waitFor { "Mensagem fixada: Rua das Flores, 10" in act.messages.view.texts() }
        // The pin is stored on the conversation's state at the relay, where bia reads it.
        assertEquals("Rua das Flores, 10", JSONObject(bia.call("GET", "/v1/conversations/$me/state")).getJSONObject("pinned").getString("text"))

        act.tap("Rua das Flores, 10")
        choose("Opções da mensagem", "Apagar para todos")
        // With no field text given, answer only confirms the dialog.
        answer("Apagar para todos")
        // Deleting for everyone leaves a single message at the relay, flagged deleted.
        waitFor { bia.list("/v1/messages/$me").single().getBoolean("deleted") }
        waitFor { act.messages.view.texts().none { "Rua das Flores" in it } }
    }

    @Test
    fun forwardGoesToTheChosenContact() {
        val bia = signInWithBia()
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        // Making caio a friend puts him among the forward targets.
        befriend(caio)
        bia.send(me, "Festa sábado")
        val act = chatWith(bia)
        act.tap("Festa sábado")
        choose("Opções da mensagem", "Encaminhar")
        choose("Encaminhar para", "caio")
        // caio receives the copy from the app's account, with forwarded_from naming bia, the first
        // sender.
        waitFor { caio.list("/v1/messages/$me").any { it.getString("text") == "Festa sábado" && it.getString("forwarded_from") == "bia" } }
    }

    @Test
    fun searchListsOnlyMatches() {
        val bia = signInWithBia()
        bia.send(me, "Bom dia")
        bia.send(me, "Boa noite")
        val act = chatWith(bia)
        press("Buscar na conversa")
        answer("Buscar na conversa com bia", "noite")
        val found = items("1 resultado(s)")
        assertEquals(1, found.size)
        // Each result line starts with the sender's name and a comma and ends with ": " plus the
        // text; the part in between is not checked.
        assertTrue(found[0], found[0].startsWith("bia, ") && found[0].endsWith(": Boa noite"))
    }

    @Test
    fun attachedFileReachesPeer() {
        val bia = signInWithBia()
        val act = chatWith(bia)
        // The file is written to the app's cache dir so that a file Uri to it can be read.
        val file = File(app.cacheDir, "lista.txt").apply { writeText("pão, leite") }
        press("Anexar arquivo")
        // The pending document picker is answered with the file.
        pickerReturns(Uri.fromFile(file))
        act.shown("Arquivo lista.txt")
        val f = bia.list("/v1/messages/$me").single().getJSONObject("file")
        // Name and byte size at the relay must match the local file.
        assertEquals("lista.txt" to file.length(), f.getString("name") to f.getLong("size"))
    }

    @Test
    fun fileFromPeerIsDownloaded() {
        val bia = signInWithBia()
        val body = JSONObject().put("nota", "olá")
        // bia uploads the JSON body as a file addressed to the app's account.
        bia.call("POST", "/v1/files?recipient_id=$me&name=nota.json", body)
        val act = chatWith(bia)
        // Speech is collected only from here on, so the messages waited for below come from the
        // download.
        collectSpoken()
        act.tap("Arquivo nota.json")
        choose("Opções da mensagem", "Baixar arquivo")
        val dest = File(app.cacheDir, "salvo.json")
        pickerReturns(Uri.fromFile(dest))
        // A failure message also ends the wait, so a failed download fails the assert with its
        // text instead of timing out.
        waitFor { said.any { it.startsWith("Arquivo nota.json salvo.") || it.startsWith("Não foi possível baixar") } }
        assertEquals("Arquivo nota.json salvo. Ele foi apagado do servidor.", said.last { it.startsWith("Arquivo") || it.startsWith("Não") })
        // The saved file must hold exactly the uploaded body.
        assertEquals(body.toString(), dest.readText())
        // After the download, the relay lists the file as no longer available.
        assertEquals(false, bia.list("/v1/messages/$me").single().getJSONObject("file").getBoolean("available"))
    }

    @Test
    fun voiceNoteRecordedWithTheMicButton() {
        val bia = signInWithBia()
        val act = chatWith(bia)
        // The microphone permission is granted before the press, so recording can start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        press("Gravar mensagem de voz")
        waitFor { Core.media.isRecording }
        // The app drops recordings shorter than 600 ms of wall-clock time.
        val started = System.currentTimeMillis()
        // 700 ms leaves 100 ms of margin over the 600 ms minimum.
        waitFor { System.currentTimeMillis() - started > 700 }
        press("Parar e enviar mensagem de voz")
        act.shown("Mensagem de voz")
        // The relay lists one voice note, sent by the app's account.
        assertEquals(me, bia.list("/v1/voice-notes/$me").single().getString("sender_id"))
    }
}
