/*
 * Drives the settings tab of MainActivity. Before each test the app signs in, opens on tab 5
 * through Alt+5, and dismisses the update prompt raised because this relay offers a newer version.
 * The tests toggle appearance, sound, speech, microphone and announcement settings and check where
 * each takes effect. They also measure the connection against a running and a stopped relay, and
 * download and verify the APK the relay serves.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import relay.RelayServer

class SettingsTest : AppTest() {
    /**
     * 300000 bytes cycling through 0 to 250, compared byte for byte after the download.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    override fun relayServer() = RelayServer(latestVersion = "1.3.0", apk = apk)


    @Before
    fun openSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        collectSpoken()
        signIn()
        // Sets the controller directly, so act and root refer to this activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tab(5)
        // Opening the main view checks for updates by itself; this relay offers 1.3.0.
        waitFor { ShadowDialog.getShownDialogs().size == 1 }
        dialog().dismiss()
    }

    /**
     * Digit key codes are consecutive, so n = 5 gives KEYCODE_5, sent with Alt held.
     */
    private fun tab(n: Int) = key(KeyEvent.KEYCODE_0 + n, KeyEvent.META_ALT_ON)
    private fun click(label: String) = press(label)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the item at position i of the latest dialog's list.
     */
    private fun pick(i: Int) = dialog().listView.performItemClick(null, i, 0)

    @Test
    fun appearanceControlsRestyleTheScreen() {
        click("Espaçamento maior entre letras e linhas")
        click("Realce forte do foco")
        tab(1); tab(5)  // they show at the next layout
        // The wider spacing shows as a letter spacing of 0.04 once the tab is laid out again.
        waitFor { (root.find("Aparência") as TextView).letterSpacing == .04f }
        assertNull(root.find("Reduzir animações")!!.foreground)
        click("Ajuda e atalhos (Alt+H)")
        // The help dialog has no window animation before the reduce switch is pressed and has one
        // after, so this press turns the reduction off.
        assertEquals(0, dialog().window!!.attributes.windowAnimations)
        click("Reduzir animações")
        click("Ajuda e atalhos (Alt+H)")
        assertNotEquals(0, dialog().window!!.attributes.windowAnimations)

        click("Tamanho do texto: 100%")
        // Item 2 of the text size list gives a font scale of 1.5.
        pick(2)
        waitFor { act.resources.configuration.fontScale == 1.5f }
        click("Tema: Escuro — padrão")
        // Item 3 is the yellow-on-black theme; the activity is recreated, and act follows the
        // controller.
        pick(3)
        waitFor { root.find("Tema: Alto contraste: amarelo no preto") != null }
        assertEquals(R.style.Theme_GSTalk_Yellow, shadowOf(act).callGetThemeResId())
        assertEquals(Color.YELLOW, (root.find("Aparência") as TextView).currentTextColor)
    }

    @Test
    fun soundSpeechAndMicrophoneControlsReachTheirReaders() {
        // play returns whether a sound was played.
        assertTrue(Core.sounds.play("error"))
        click("Sons de aviso")
        assertFalse(Core.sounds.play("error"))
        click("Sons de aviso")
        click("Volume dos sons de aviso: 70%")
        // Even with sounds switched back on, volume item 0 leaves play returning false.
        pick(0)
        assertFalse(Core.sounds.play("error"))

        click("Voz própria do app (além do leitor de tela)")
        Core.say("um")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)  // the engine comes up, as a device's would
        Core.say("dois")
        // Once the engine reports success, say reaches it; after the switch goes off, nothing new
        // does.
        assertEquals("dois", tts.lastSpokenText)
        click("Voz própria do app (além do leitor de tela)")
        Core.say("três")
        assertEquals("dois", tts.lastSpokenText)

        click("Falar \"espaço\" ao digitar um espaço")
        click("Qualidade do microfone: 128 kbps")
        // Item 0 selects the lowest bitrate, reported later as RoomAudio.BITRATES[0].
        pick(0)
        tab(4)
        click("Trocar senha")
        (dialog().window!!.decorView.find("Senha atual") as EditText).apply { requestFocus(); append(" ") }
        waitFor { "espaço" in said }
        tab(5)
        click("Dispositivos de som e testes")
        assertTrue(dialog().window!!.decorView.texts().any { it.startsWith("Áudio: Opus, ${RoomAudio.BITRATES[0]} kbps.") })
    }

    @Test
    fun announcementControlsSilenceTheirAnnouncements() {
        val peer = Peer(relay, "rui@exemplo.com", "rui")
        befriend(peer)
        val room = JSONObject(peer.call("POST", "/v1/rooms", JSONObject().put("title", "Roda"))).getString("id")
        peer.stayIn(room)
        await { Core.loadRooms(); Core.enterRoom(Core.rooms.value.first(), null) }
        fun news(text: String) {
            peer.call("POST", "/v1/messages", JSONObject().put("recipient_id", Core.me.value!!.id).put("text", text))
            peer.call("POST", "/v1/room-messages", JSONObject().put("room_id", room).put("text", text))
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The same per-sender notification id rule as the message notification: the base plus the
        // low 16 bits of the hash.
        val dm = Notifier.ID_MESSAGE_BASE + (peer.id.hashCode() and 0xffff)
        val toggles = listOf("Anunciar mensagens privadas", "Anunciar quem entra e sai", "Anunciar mensagens da sala")
        // The first press turns each announcement off, since the first round below is not
        // announced and the second round is.
        toggles.forEach(::click)
        Core.foreground = false
        // A heartbeat brings the peer online, an event the join announcement would report.
        peer.call("POST", "/v1/presence/heartbeat")
        news("um")
        // Waits until all first-round events reached Core before the switches are turned back on.
        waitFor { nm.getNotification(dm) != null && Core.contacts.value.first().online && Core.roomFeed.value.any { it.text == "um" } }
        toggles.forEach(::click)
        news("dois")
        peer.call("POST", "/v1/presence/offline")
        // Checked on the joined text, since an announcement may hold more than one event.
        waitFor { listOf("Mensagem privada de rui: dois", "rui disse: dois", "rui saiu do servidor.").all { it in said.joinToString(" ") } }
        assertFalse(said.any { "rui: um" in it || "disse: um" in it || "entrou no servidor" in it })
    }

    @Test
    fun measureConnectionReportsTheRelaysReply() {
        click("Medir conexão (F1)")
        // The reply time is spoken as whole milliseconds.
        waitFor { said.any { Regex("Tempo de resposta do servidor: \\d+ milissegundos.").matches(it) } }
        relay.stop()
        click("Medir conexão (F1)")
        waitFor { said.any { it.startsWith("Não foi possível medir a conexão") } }
    }

    @Test
    fun checkForUpdatesDownloadsAndVerifiesTheNewVersion() {
        click("Procurar atualização")
        // Two dialogs are counted: the dismissed startup prompt and this new one.
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting starts the installer activity with the APK MIME type.
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(act).nextStartedActivity.type)
        val file = File(act.cacheDir, "atualizacao/gstalk.apk")
        assertArrayEquals(apk, file.readBytes())

        val info = await { Core.api.clientVersion() }
        // With the version info's sha256 replaced, the download is reported as not matching and
        // the file is removed.
        act.download(info.copy(sha256 = "0".repeat(64)))
        waitFor { "Falha ao baixar a atualização: A atualização baixada não confere. Tente de novo." in said }
        assertFalse(file.exists())
    }
}
