package tech.dorravik.gstalk

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.TextView
import io.livekit.android.room.Room as LkRoom
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared by the room, music and effects tests: the app on Salas (a phone-sized screen, so the room feed gets
 *  height), its rows, what it said, the MediaPlayers it made. */
@Config(qualifiers = "w411dp-h891dp")
abstract class SalasTest : AppTest() {
    /**
     * Filled by the create listener that openApp installs, in creation order, so last() is the
     * newest player and a second entry means a new player was made.
     */
    val players = ArrayList<MediaPlayer>()
    /**
     * The LiveKit room of the current voice connection; the !! throws if this is read before a
     * room is entered.
     */
    val lk get() = Core.voice.main!!

    /** Signed in (remembered), the mic allowed, MainActivity on its first tab. */
    fun openApp() {
        // Signs in only when no account is active, so a test that already signed in through
        // signInWithBia keeps that session.
        if (Core.me.value == null) signIn()
        // Collection starts before the launch so announcements made while the screen comes up are
        // in said too.
        collectSpoken()
        // Must be set before any player exists, or earlier players would be missing from the list.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // Granting RECORD_AUDIO up front keeps the mic toggle from stopping at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchMainActivity()
        waitFor { root.find("Criar sala") != null }
    }

    /**
     * Needs an exact spoken match; an announcement that only begins with the text does not count.
     */
    fun heard(text: String) = waitFor { text in said }

    /**
     * Matches by prefix, because rows and feed lines can carry more text after the part checked.
     */
    fun shows(text: String, v: View = root) = waitFor { v.texts().any { it.startsWith(text) } }

    /** The shown clickable view whose text (or description) is [label], or starts with it when [prefix]. */
    fun shown(label: String, v: View = root, prefix: Boolean = false): View {
        // Searched again on each looper step until a match appears. Hidden views and views without
        // a click listener are skipped, so a plain label with the same text never wins. The
        // content description counts as well, so icon buttons are found.
        var found: View? = null
        waitFor {
            found = v.all().firstOrNull { it.isShown && it.hasOnClickListeners() &&
                listOf((it as? TextView)?.text, it.contentDescription).any { t -> t?.toString() == label || prefix && t?.startsWith(label) == true } }
            found != null
        }
        return found!!
    }

    fun tap(label: String, v: View = root, prefix: Boolean = false) = shown(label, v, prefix).performClick()

    /**
     * A long press on a room row opens its options list dialog.
     */
    fun menu(label: String) = shown(label, prefix = true).performLongClick()

    /**
     * Creates a room as the peer and returns the id the relay assigned; the password is always
     * sent, empty by default.
     */
    fun Peer.room(title: String, password: String = ""): String =
        JSONObject(call("POST", "/v1/rooms", JSONObject().put("title", title).put("password", password))).getString("id")

    fun Peer.rooms() = JSONArray(call("GET", "/v1/rooms")).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Enters the listed room [title] from its row. */
    fun enter(title: String) {
        // Prefix match, since a row goes on after the title with its occupancy and, when set, its
        // password note.
        tap(title, prefix = true)
        // Waits for both the room's header and the voice connection, so later mic taps act on a
        // connected room.
        waitFor { root.find("Sala $title") != null && Core.voice.connected.value }
    }
}

/**
 * Installs host.ClipPlayer as a Robolectric shadow for every test in this class.
 */
@Config(shadows = [host.ClipPlayer::class])
class RoomsTest : SalasTest() {
    @Test
    fun createdRoomKeepsNamePasswordAndAudioAndTheListRefreshes() {
        openApp()
        tap("Criar sala")
        // The form's decor view scopes the later taps and typing to fields inside the dialog.
        val form = dialog("Criar sala").window!!.decorView
        type(form, "Nome da sala", "Jogos")
        type(form, "Senha (deixe vazio para sala aberta)", "1234")
        // The channel and bitrate buttons show their current value in the label and each opens its
        // own list dialog.
        tap("Canais: Mono", form)
        choose("Canais", "Estéreo", prefix = true)
        tap("Taxa de bits: 128 kbps", form)
        choose("Taxa de bits", "64 kbps", prefix = true)
        answer("Criar sala")
        shown("Jogos, vazia, protegida por senha")
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        val made = bia.rooms().single()
        // The relay kept the choices: stereo stored as 2 channels, and 64 as bitrate_kbps.
        assertEquals(2 to 64, made.getJSONObject("audio").let { it.getInt("channels") to it.getInt("bitrate_kbps") })
        // Succeeds only if the relay kept the password; Peer.call throws on any non-success reply.
        bia.call("POST", "/v1/rooms/${made.getString("id")}/join", JSONObject().put("password", "1234"))

        bia.room("Papo")
        // A room the peer created after the list loaded only shows once the list is refreshed.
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
        // A wrong password is refused out loud and the same prompt comes back for another try.
        answer("Senha da sala Segredo", "errada")
        heard("Senha incorreta. Você não entrou na sala Segredo.")
        answer("Senha da sala Segredo", "abc")
        waitFor { root.find("Sala Segredo") != null && Core.voice.connected.value }
        // Checks the SDK's own room state, not only Core's connected flag.
        assertEquals(LkRoom.State.CONNECTED, lk.state)

        tap("Abrir microfone")
        shown("Fechar microfone")
        assertTrue(lk.localParticipant.isMicrophoneEnabled)
        tap("Opções da sala")
        choose("Opções da sala Segredo", "Qualidade real da voz", prefix = true)
        waitFor { said.any { it.startsWith("Configuração: Voz, 48 kHz, mono, 128 kbps") } }
        // Cuts the number out of the spoken report: for example, "…Saindo agora: 127 kbps…" gives
        // 127.
        val kbps = said.first { it.startsWith("Configuração") }.substringAfter("Saindo agora: ").substringBefore(" kbps").toInt()
        // A band around the configured 128 kbps, since the measured rate varies.
        assertTrue("$kbps kbps", kbps in 100..160)
        tap("Fechar microfone")
        shown("Abrir microfone")
        assertFalse(lk.localParticipant.isMicrophoneEnabled)

        tap("Sair da sala")
        shown("Criar sala")
        assertFalse(Core.voice.connected.value)
        // Polled, because the relay's participant count drops only after the leave request reaches
        // it.
        waitFor { bia.rooms().single().getInt("participant_count") == 0 }
    }

    @Test
    fun aDroppedVoiceConnectionLeavesTheMicClosed() {
        Peer(relay, "bia@exemplo.com", "bia").room("Geral")
        openApp()
        enter("Geral")
        tap("Abrir microfone")
        shown("Fechar microfone")
        lk.disconnect()  // the connection drops; the SDK's room emits Disconnected
        heard("A voz da sala foi desconectada.")
        assertFalse(Core.voice.connected.value)
        // After the drop, the mic button returns to its open label, and pressing it only speaks a
        // hint to enter a room.
        shown("Abrir microfone")
        tap("Abrir microfone")
        heard("Entre numa sala primeiro.")
    }

    @Test
    fun roomChatGoesBothWaysAndPeopleInTheRoomAreListed() {
        val bia = signInWithBia()
        val id = bia.room("Geral")
        openApp()
        // Keeps the peer's room presence alive, so the room counts two people once the app enters.
        bia.stayIn(id)
        enter("Geral")
        type(root, "Mensagem para a sala", "Oi, pessoal")
        tap("Enviar")
        // Polls the relay's message list for the sent text, as it appears in the raw JSON.
        waitFor { bia.call("GET", "/v1/room-messages/$id").contains("\"text\":\"Oi, pessoal\"") }
        bia.call("POST", "/v1/room-messages", JSONObject().put("room_id", id).put("text", "Olá, Ana"))
        shows("bia: Olá, Ana")

        // The people entry carries the count in its label, so the test waits until Core's rooms
        // list shows two.
        waitFor { Core.rooms.value.single().participantCount == 2 }
        tap("Opções da sala")
        choose("Opções da sala Geral", "Pessoas na sala (2)", prefix = true)
        // Sorted, since the dialog's order is not fixed.
        assertEquals(listOf("ana", "bia"), items("Pessoas na sala Geral").sorted())
        choose("Pessoas na sala Geral", "ana", prefix = true)
        // Choosing the app's own account only speaks its name; choosing the peer opens their
        // conversation.
        heard("ana")
        tap("Opções da sala")
        choose("Opções da sala Geral", "Pessoas na sala (2)", prefix = true)
        choose("Pessoas na sala Geral", "bia", prefix = true)
        waitFor { Core.activeContact.value?.id == bia.id && act.messages.view.isShown }
    }

    @Test
    fun theOwnerEditsAudioRenamesAndDeletesWhileOthersOnlyHearTheAudio() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        bia.room("Da Bia")
        openApp()
        // Creates a room owned by the app's account directly through Core, with no password.
        await { Core.createRoom("Minha", null) }
        menu("Da Bia")
        // For a room it does not own, the options list leaves out rename and delete.
        assertFalse(items("Opções da sala Da Bia").any { it.startsWith("Renomear") || it.startsWith("Excluir") })
        choose("Opções da sala Da Bia", "Áudio da sala", prefix = true)
        // A non-owner only hears the room's audio, here the default RoomAudio description.
        heard("Áudio da sala Da Bia: ${RoomAudio().describe()}. Só quem criou a sala ou um administrador pode mudar.")

        menu("Minha")
        choose("Opções da sala Minha", "Áudio da sala", prefix = true)
        tap("Aplicação: Voz", dialog("Áudio da sala Minha").window!!.decorView)
        choose("Aplicação do áudio", "Música", prefix = true)
        answer("Áudio da sala Minha")
        // The relay reports the new application as "music" for the owner's room.
        waitFor { bia.rooms().any { it.getString("title") == "Minha" && it.getJSONObject("audio").getString("application") == "music" } }

        menu("Minha")
        choose("Opções da sala Minha", "Renomear sala", prefix = true)
        answer("Renomear sala", "Nossa")
        menu("Nossa")
        choose("Opções da sala Nossa", "Excluir sala", prefix = true)
        answer("Excluir sala")
        // After the delete, only the peer's room remains and no screen text starts with the
        // removed title.
        waitFor { bia.rooms().map { it.getString("title") } == listOf("Da Bia") && root.texts().none { it.startsWith("Nossa") } }
    }

    @Test
    fun aRoomRecordingPlaysPausesRestartsChangesSpeedAndIsSaved() {
        val bia = signInWithBia()
        val id = bia.room("Rádio")
        // An Ogg page header whose granule position ends the stream at 5 s (240000 at 48 kHz), then 3 bytes.
        val clip = "OggS".toByteArray() + byteArrayOf(0, 4, 0x80.toByte(), 0xa9.toByte(), 3) + ByteArray(17) + byteArrayOf(1, 3, 1, 2, 3)
        openApp()
        bia.stayIn(id)
        // Uploads the clip as the peer's recording, base64-encoded, before the app enters the
        // room.
        bia.call("POST", "/v1/room-recordings", JSONObject().put("room_id", id).put("audio_base64", Base64.getEncoder().encodeToString(clip)))
        enter("Rádio")
        val line = shown("bia: Gravação de voz", prefix = true)
        // Each option is reached by long-pressing the recording's line and picking from its
        // options list.
        fun option(item: String) { line.performLongClick(); choose("Opções do áudio de bia", item, prefix = true) }
        line.performClick()
        waitFor { Core.media.isPlaying }
        // The player reports the clip's length in milliseconds.
        assertEquals(5000, players.last().duration)
        option("Reproduzir ou pausar")
        waitFor { !Core.media.isPlaying }
        line.performClick()
        // Playback resumes and runs past the first second, so the restart below has a later
        // position to reset.
        waitFor { Core.media.isPlaying && players.last().currentPosition >= 1000 }
        option("Ouvir desde o início")
        // Starting from the beginning makes a new player rather than seeking the old one.
        waitFor { players.size == 2 && Core.media.isPlaying }
        assertTrue(players.last().currentPosition < 1000)
        option("Velocidade: 1.0x")
        // The list offers the speed with a decimal comma, while the spoken confirmation uses a
        // dot.
        choose("Velocidade do áudio", "1,5x", prefix = true)
        heard("Velocidade do áudio: 1.5x.")
        assertEquals(1.5f, players.last().playbackParams.speed)

        // The document the system's save picker hands back.
        val dest = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asalvo.ogg")
        // Captures whatever the app writes to the picked document.
        val saved = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(dest, it) }
        option("Salvar áudio")
        // The save request suggests a file name, and pickerReturns hands back dest as the chosen
        // place.
        assertEquals("gstalk_1.ogg", pickerReturns(dest).getStringExtra(Intent.EXTRA_TITLE))
        heard("Áudio salvo.")
        // The saved file matches the uploaded clip byte for byte.
        assertTrue(clip.contentEquals(saved.toByteArray()))
    }
}
