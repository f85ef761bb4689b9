package tech.dorravik.gstalk

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.livekit.android.room.Room as LkRoom
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared by the room, music and effects tests: the app on Salas (a phone-sized screen, so the room feed gets
 *  height), its dialogs, what it said, the MediaPlayers it made. */
@Config(qualifiers = "w411dp-h891dp")
abstract class SalasTest : AppTest() {
    lateinit var act: MainActivity
    val said = ArrayList<String>()
    val players = ArrayList<MediaPlayer>()
    val root get() = act.window.decorView
    val lk get() = Core.voice.main!!

    /** A test's end drops the main looper's queue, so a coroutine of the last test may never leave Core's refresh
     *  gate, a Mutex that outlives restartCore; a new process starts with it free. */
    /** Core's delays and the views' frames run on the main looper: its clock follows real time while waiting. */
    fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    fun View.all(): Sequence<View> = sequence { yield(this@all); if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all()) }

    /** Signed in (remembered), the mic allowed, MainActivity on its first tab. */
    fun openApp() {
        if (Core.me.value == null) signIn()
        Core.scope.launch { Core.spoken.collect { said += it.text } }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { root.find("Criar sala") != null }
    }

    fun heard(text: String) = until { text in said }

    fun shows(text: String, v: View = root) = until { v.texts().any { it.startsWith(text) } }

    /** The shown clickable view whose text (or description) is [label], or starts with it when [prefix]. */
    fun shown(label: String, v: View = root, prefix: Boolean = false): View {
        var found: View? = null
        until {
            found = v.all().firstOrNull { it.isShown && it.hasOnClickListeners() &&
                listOf((it as? TextView)?.text, it.contentDescription).any { t -> t?.toString() == label || prefix && t?.startsWith(label) == true } }
            found != null
        }
        return found!!
    }

    fun tap(label: String, v: View = root, prefix: Boolean = false) = shown(label, v, prefix).performClick()

    fun menu(label: String) = shown(label, prefix = true).performLongClick()

    fun dialog(title: String): Dialog {
        var d: Dialog? = null
        until { d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && title in it.window!!.decorView.texts() }; d != null }
        return d!!
    }

    fun alert(title: String) = dialog(title) as AlertDialog

    fun items(title: String) = alert(title).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    fun choose(title: String, item: String) {
        val i = items(title).indexOfFirst { it.startsWith(item) }
        assertTrue("$item in ${items(title)}", i >= 0)
        alert(title).listView.performItemClick(null, i, i.toLong())
    }

    fun type(v: View, label: String, text: String) = (v.find(label) as EditText).setText(text)

    fun answer(title: String, text: String? = null) = alert(title).run {
        if (text != null) window!!.decorView.all().filterIsInstance<EditText>().first().setText(text)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the document picker the app launched, as the system would. */
    fun pickerReturns(uri: Uri): Intent {
        var req: ShadowActivity.IntentForResult? = null
        until { req = shadowOf(act).nextStartedActivityForResult; req != null }
        shadowOf(act).receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(uri))
        return req!!.intent
    }

    fun Peer.room(title: String, password: String = ""): String =
        JSONObject(call("POST", "/v1/rooms", JSONObject().put("title", title).put("password", password))).getString("id")

    fun Peer.rooms() = JSONArray(call("GET", "/v1/rooms")).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Enters the listed room [title] from its row. */
    fun enter(title: String) {
        tap(title, prefix = true)
        until { root.find("Sala $title") != null && Core.voice.connected.value }
    }
}

@Config(shadows = [host.ClipPlayer::class])
class RoomsTest : SalasTest() {
    @Test
    fun createdRoomKeepsNamePasswordAndAudioAndTheListRefreshes() {
        openApp()
        tap("Criar sala")
        val form = dialog("Criar sala").window!!.decorView
        type(form, "Nome da sala", "Jogos")
        type(form, "Senha (deixe vazio para sala aberta)", "1234")
        tap("Canais: Mono", form)
        choose("Canais", "Estéreo")
        tap("Taxa de bits: 128 kbps", form)
        choose("Taxa de bits", "64 kbps")
        answer("Criar sala")
        shown("Jogos, vazia, protegida por senha")
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        val made = bia.rooms().single()
        assertEquals(2 to 64, made.getJSONObject("audio").let { it.getInt("channels") to it.getInt("bitrate_kbps") })
        bia.call("POST", "/v1/rooms/${made.getString("id")}/join", JSONObject().put("password", "1234"))

        bia.room("Papo")
        tap("Atualizar lista")
        heard("Lista de salas atualizada.")
        shown("Papo, vazia")
    }

    @Test
    fun enteringAsksThePasswordUntilRightThenVoiceAndMicWorkAndQualityIsMeasured() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        bia.room("Segredo", "abc")
        openApp()
        tap("Segredo", prefix = true)
        answer("Senha da sala Segredo", "errada")
        heard("Senha incorreta. Você não entrou na sala Segredo.")
        answer("Senha da sala Segredo", "abc")
        until { root.find("Sala Segredo") != null && Core.voice.connected.value }
        assertEquals(LkRoom.State.CONNECTED, lk.state)

        tap("Abrir microfone")
        shown("Fechar microfone")
        assertTrue(lk.localParticipant.isMicrophoneEnabled)
        tap("Opções da sala")
        choose("Opções da sala Segredo", "Qualidade real da voz")
        until { said.any { it.startsWith("Configuração: Voz, 48 kHz, mono, 128 kbps") } }
        val kbps = said.first { it.startsWith("Configuração") }.substringAfter("Saindo agora: ").substringBefore(" kbps").toInt()
        assertTrue("$kbps kbps", kbps in 100..160)
        tap("Fechar microfone")
        shown("Abrir microfone")
        assertFalse(lk.localParticipant.isMicrophoneEnabled)

        tap("Sair da sala")
        shown("Criar sala")
        assertFalse(Core.voice.connected.value)
        until { bia.rooms().single().getInt("participant_count") == 0 }
    }

    @Test
    fun roomChatGoesBothWaysAndPeopleInTheRoomAreListed() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val id = bia.room("Geral")
        openApp()
        bia.call("POST", "/v1/rooms/$id/presence")
        enter("Geral")
        type(root, "Mensagem para a sala", "Oi, pessoal")
        tap("Enviar")
        until { bia.call("GET", "/v1/room-messages/$id").contains("\"text\":\"Oi, pessoal\"") }
        bia.call("POST", "/v1/room-messages", JSONObject().put("room_id", id).put("text", "Olá, Ana"))
        shows("bia: Olá, Ana")

        tap("Opções da sala")
        choose("Opções da sala Geral", "Pessoas na sala (2)")
        assertEquals(listOf("ana", "bia"), items("Pessoas na sala Geral").sorted())
        choose("Pessoas na sala Geral", "ana")
        heard("ana")
        tap("Opções da sala")
        choose("Opções da sala Geral", "Pessoas na sala (2)")
        choose("Pessoas na sala Geral", "bia")
        until { Core.activeContact.value?.id == bia.id && act.messages.view.isShown }
    }

    @Test
    fun theOwnerEditsAudioRenamesAndDeletesWhileOthersOnlyHearTheAudio() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        bia.room("Da Bia")
        openApp()
        await { Core.createRoom("Minha", null) }
        menu("Da Bia")
        assertFalse(items("Opções da sala Da Bia").any { it.startsWith("Renomear") || it.startsWith("Excluir") })
        choose("Opções da sala Da Bia", "Áudio da sala")
        heard("Áudio da sala Da Bia: ${RoomAudio().describe()}. Só quem criou a sala ou um administrador pode mudar.")

        menu("Minha")
        choose("Opções da sala Minha", "Áudio da sala")
        tap("Aplicação: Voz", dialog("Áudio da sala Minha").window!!.decorView)
        choose("Aplicação do áudio", "Música")
        answer("Áudio da sala Minha")
        until { bia.rooms().any { it.getString("title") == "Minha" && it.getJSONObject("audio").getString("application") == "music" } }

        menu("Minha")
        choose("Opções da sala Minha", "Renomear sala")
        answer("Renomear sala", "Nossa")
        menu("Nossa")
        choose("Opções da sala Nossa", "Excluir sala")
        answer("Excluir sala")
        until { bia.rooms().map { it.getString("title") } == listOf("Da Bia") && root.texts().none { it.startsWith("Nossa") } }
    }

    @Test
    fun aRoomRecordingPlaysPausesRestartsChangesSpeedAndIsSaved() {
        signIn()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        befriend(bia)
        val id = bia.room("Rádio")
        // An Ogg page header whose granule position ends the stream at 5 s (240000 at 48 kHz), then 3 bytes.
        val clip = "OggS".toByteArray() + byteArrayOf(0, 4, 0x80.toByte(), 0xa9.toByte(), 3) + ByteArray(17) + byteArrayOf(1, 3, 1, 2, 3)
        openApp()
        bia.call("POST", "/v1/rooms/$id/presence")
        bia.call("POST", "/v1/room-recordings", JSONObject().put("room_id", id).put("audio_base64", Base64.getEncoder().encodeToString(clip)))
        enter("Rádio")
        val line = shown("bia: Gravação de voz", prefix = true)
        fun option(item: String) { line.performLongClick(); choose("Opções do áudio de bia", item) }
        line.performClick()
        until { Core.media.isPlaying }
        assertEquals(5000, players.last().duration)
        option("Reproduzir ou pausar")
        until { !Core.media.isPlaying }
        line.performClick()
        until { Core.media.isPlaying && players.last().currentPosition >= 1000 }
        option("Ouvir desde o início")
        until { players.size == 2 && Core.media.isPlaying }
        assertTrue(players.last().currentPosition < 1000)
        option("Velocidade: 1.0x")
        choose("Velocidade do áudio", "1,5x")
        heard("Velocidade do áudio: 1.5x.")
        assertEquals(1.5f, players.last().playbackParams.speed)

        // The document the system's save picker hands back.
        val dest = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asalvo.ogg")
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(dest, it) }
        option("Salvar áudio")
        assertEquals("gstalk_1.ogg", pickerReturns(dest).getStringExtra(Intent.EXTRA_TITLE))
        heard("Áudio salvo.")
        assertTrue(clip.contentEquals(saved.toByteArray()))
    }
}
