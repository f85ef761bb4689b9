package tech.dorravik.gstalk

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(shadows = [host.RecordingMediaRecorder::class])
class MessagesTest : AppTest() {
    private val ana get() = Core.me.value!!.id

    // Core's delays run on the main looper: let its clock move while waiting.
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
    }

    /** MainActivity on the Mensagens tab, reached with Alt+2. */
    private fun openApp(): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { runCatching { act.messages }.isSuccess }
        act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0, KeyEvent.META_ALT_ON))
        until { act.messages.view.isShown }
        return act
    }

    /** The contact row or message bubble showing [text] (or a line holding it), once it is on screen. */
    private fun MainActivity.shown(text: String, exact: Boolean = false): View {
        var v: View? = null
        until {
            v = window.decorView.all().firstOrNull { it.isShown && it.hasOnClickListeners() && it !is TextView && it.texts().any { t -> t == text || !exact && text in t } }
            v != null
        }
        return v!!
    }

    private fun MainActivity.tap(text: String) = shown(text).performClick()

    private fun MainActivity.press(label: String) = until { window.decorView.find(label)?.performClick() != null }

    /** Opens the conversation with [peer] by tapping its row in the contact list. */
    private fun chatWith(peer: Peer) = openApp().apply { shown(peer.username, exact = true).performClick(); until { Core.messagesVisible } }

    private fun dialog(title: String): AlertDialog {
        var d: AlertDialog? = null
        until { d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && title in it.window!!.decorView.texts() }; d != null }
        return d!!
    }

    private fun items(title: String) = dialog(title).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun choose(title: String, item: String) {
        val i = items(title).indexOf(item)
        assertTrue("$item in $title", i >= 0)
        dialog(title).listView.performItemClick(null, i, i.toLong())
    }

    private fun answer(title: String, text: String? = null) {
        val d = dialog(title)
        if (text != null) d.window!!.decorView.all().filterIsInstance<EditText>().first().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the document picker (open or create) the app launched, as the system would. */
    private fun MainActivity.pickerReturns(uri: Uri) {
        val sa = shadowOf(this)
        var req: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        until { req = sa.nextStartedActivityForResult; req != null }
        sa.receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun Peer.send(to: String, text: String) =
        JSONObject(call("POST", "/v1/messages", JSONObject().put("recipient_id", to).put("text", text))).getInt("id")

    private fun Peer.list(path: String) = JSONArray(call("GET", path)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun friendsByRequestAndAcceptance() {
        signIn()
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        caio.call("POST", "/v1/friends/requests", JSONObject().put("user_id", ana))
        val act = openApp()
        act.press("Ver minhas solicitações de amizade (1 recebida)")
        choose("Solicitações de amizade", "Recebida de caio")
        choose("Solicitação de caio", "Aceitar")
        until { caio.list("/v1/contacts").any { it.getString("id") == ana } }
        act.shown("@caio")

        val bia = Peer(relay, "bia@exemplo.com", "bia")
        act.press("Ver minhas solicitações de amizade")
        choose("Solicitações de amizade", "Adicionar contato")
        answer("Adicionar contato", "bia")
        choose("Enviar solicitação de amizade", "bia")
        until { JSONObject(bia.call("GET", "/v1/friends/requests")).getJSONArray("incoming").length() == 1 }
        bia.call("POST", "/v1/friends/requests/$ana/accept", JSONObject())
        act.shown("@bia")
        assertEquals(listOf("bia", "caio"), Core.contacts.value.map { it.label })
    }

    @Test
    fun peerTextShowsInListWithUnreadThenInConversation() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val act = openApp()
        val id = bia.send(ana, "Chegou?")
        val row = act.shown("Chegou?")
        assertTrue(row.texts().toString(), "1" in row.texts())
        row.performClick()
        until { Core.messagesVisible }
        act.shown("Chegou?")
        until { JSONObject(bia.call("GET", "/v1/conversations/$ana/state")).getInt("peer_last_read_id") == id }
        until { Core.unread.value[bia.id] == 0 }
    }

    @Test
    fun typedTextIsSentAndBlankIsNot() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val act = chatWith(bia)
        act.messages.input.setText("   ")
        act.press("Enviar")
        act.messages.input.setText("Olá, Bia")
        act.press("Enviar")
        until { act.messages.input.text.isEmpty() }
        act.shown("Olá, Bia")
        assertEquals(listOf("Olá, Bia"), bia.list("/v1/messages/$ana").map { it.getString("text") })
    }

    @Test
    fun replyThenEditOwnMessage() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val asked = bia.send(ana, "Que horas?")
        val act = chatWith(bia)
        act.tap("Que horas?")
        choose("Opções da mensagem", "Responder")
        until { "Respondendo a bia: Que horas?" in act.messages.view.texts() }
        act.messages.input.setText("Às oito")
        act.press("Enviar")
        until { bia.list("/v1/messages/$ana").any { it.optInt("reply_to_id") == asked && it.getString("text") == "Às oito" } }

        act.tap("Às oito")
        choose("Opções da mensagem", "Editar")
        answer("Editar mensagem", "Às nove")
        act.shown("Às nove (editada)")
        assertEquals("Às nove", bia.list("/v1/messages/$ana").last().getString("text"))
    }

    @Test
    fun pinThenDeleteForEveryone() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val act = chatWith(bia)
        act.messages.input.setText("Rua das Flores, 10")
        act.press("Enviar")
        act.tap("Rua das Flores, 10")
        choose("Opções da mensagem", "Fixar")
        until { "Mensagem fixada: Rua das Flores, 10" in act.messages.view.texts() }
        assertEquals("Rua das Flores, 10", JSONObject(bia.call("GET", "/v1/conversations/$ana/state")).getJSONObject("pinned").getString("text"))

        act.tap("Rua das Flores, 10")
        choose("Opções da mensagem", "Apagar para todos")
        answer("Apagar para todos")
        until { bia.list("/v1/messages/$ana").single().getBoolean("deleted") }
        until { act.messages.view.texts().none { "Rua das Flores" in it } }
    }

    @Test
    fun forwardGoesToTheChosenContact() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        befriend(caio)
        befriend(bia)
        bia.send(ana, "Festa sábado")
        val act = chatWith(bia)
        act.tap("Festa sábado")
        choose("Opções da mensagem", "Encaminhar")
        choose("Encaminhar para", "caio")
        until { caio.list("/v1/messages/$ana").any { it.getString("text") == "Festa sábado" && it.getString("forwarded_from") == "bia" } }
    }

    @Test
    fun searchListsOnlyMatches() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        bia.send(ana, "Bom dia")
        bia.send(ana, "Boa noite")
        val act = chatWith(bia)
        act.press("Buscar na conversa")
        answer("Buscar na conversa com bia", "noite")
        val found = items("1 resultado(s)")
        assertEquals(1, found.size)
        assertTrue(found[0], found[0].startsWith("bia, ") && found[0].endsWith(": Boa noite"))
    }

    @Test
    fun attachedFileReachesPeer() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val act = chatWith(bia)
        val file = File(app.cacheDir, "lista.txt").apply { writeText("pão, leite") }
        act.press("Anexar arquivo")
        act.pickerReturns(Uri.fromFile(file))
        act.shown("Arquivo lista.txt")
        val f = bia.list("/v1/messages/$ana").single().getJSONObject("file")
        assertEquals("lista.txt" to file.length(), f.getString("name") to f.getLong("size"))
    }

    @Test
    fun fileFromPeerIsDownloaded() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val body = JSONObject().put("nota", "olá")
        bia.call("POST", "/v1/files?recipient_id=$ana&name=nota.json", body)
        val act = chatWith(bia)
        act.tap("Arquivo nota.json")
        choose("Opções da mensagem", "Baixar arquivo")
        val dest = File(app.cacheDir, "salvo.json")
        act.pickerReturns(Uri.fromFile(dest))
        until { dest.length() > 0 }
        assertEquals(body.toString(), dest.readText())
        assertEquals(false, bia.list("/v1/messages/$ana").single().getJSONObject("file").getBoolean("available"))
    }

    @Test
    fun voiceNoteRecordedWithTheMicButton() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val act = chatWith(bia)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        act.press("Gravar mensagem de voz")
        until { Core.media.isRecording }
        // The app drops recordings shorter than 600 ms of wall-clock time.
        val started = System.currentTimeMillis()
        until { System.currentTimeMillis() - started > 700 }
        act.press("Parar e enviar mensagem de voz")
        act.shown("Mensagem de voz")
        assertEquals(ana, bia.list("/v1/voice-notes/$ana").single().getString("sender_id"))
    }
}
