package tech.dorravik.gstalk

import android.view.View
import android.widget.SeekBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import relay.RelayServer

class MusicTest : SalasTest() {
    override fun relayServer() = RelayServer(tracks = listOf("Aurora", "Brisa", "Cais").mapIndexed { i, t ->
        mapOf("id" to "t${i + 1}", "title" to t, "artist" to "Banda ${t[0]}", "duration" to 300) })

    private val stale = "A música da sala mudou; tente de novo."
    private lateinit var bia: Peer
    private lateinit var room: String
    private lateinit var music: View

    private fun line(title: String, by: String? = null) = "$title — Banda ${title[0]} (5:00)" + (by?.let { " · Pedido de $it" } ?: "")

    /** The app and bia in the room "Som", the app's music dialog open. */
    private fun openMusic() {
        bia = Peer(relay, "bia@exemplo.com", "bia")
        room = bia.room("Som")
        openApp()
        bia.stayIn(room)
        enter("Som")
        tap("Música do YouTube")
        music = dialog("Música do YouTube — sala Som").window!!.decorView
        shows("Nada tocando na sala.", music)
    }

    private fun biaSends(action: String, track: String? = null) =
        bia.call("POST", "/v1/rooms/$room/music", JSONObject().put("action", action).put("video_id", track))

    private fun state() = JSONObject(bia.call("GET", "/v1/rooms/$room/music"))

    private fun showing(text: String) = { music.texts().any { it.startsWith(text) } }

    /** Does [action] until [done]. A reload landing late can leave the dialog on an older revision: the server
     *  refuses the command (409), the dialog reloads, and the person does it again. */
    private fun command(done: () -> Boolean, action: () -> Unit) {
        repeat(3) {
            val before = screenJobs()
            action()
            // A reload can show the result before the command's own reply is in, while the dialog still drops taps.
            waitFor { done() && music.texts().none { it.endsWith("...") } || stale in music.texts() }
            if (done()) return
            // The next try waits for the command and the reload that its 409 set off.
            val launched = screenJobs() - before
            waitFor { launched.all { it.isCompleted } }
        }
        fail("409 three times")
    }

    private fun press(label: String, expect: String) = command(showing(expect)) { tap(label, music) }

    private fun play(title: String, how: String, expect: String) =
        command(showing(expect)) { tap(line(title), music); choose(line(title), how, prefix = true) }

    @Test
    fun searchThenPlayNowNextEnqueueAndRadio() {
        openMusic()
        type(music, "Música, artista ou link do YouTube", "a")
        tap("Pesquisar por: Música", music)
        tap("Pesquisar", music)
        shows("Nenhuma playlist encontrada.", music)
        tap("Pesquisar por: Playlist", music)
        tap("Pesquisar", music)
        shows("3 resultados.", music)
        play("Aurora", "Tocar agora", "Tocando: ${line("Aurora", "ana")}")
        play("Brisa", "Adicionar à fila", "1. ${line("Brisa", "ana")}")
        play("Cais", "Tocar em seguida", "1. ${line("Cais", "ana")}\n2. ${line("Brisa", "ana")}")
        play("Brisa", "Tocar agora e iniciar rádio", "Tocando: ${line("Brisa", "ana")}")
        shows("Desligar rádio", music)
        assertEquals(true, state().getBoolean("radio"))
    }

    @Test
    fun theControlsChangeTheRoomsMusic() {
        openMusic()
        biaSends("play_now", "t1")
        biaSends("enqueue", "t2")
        shows("1. ${line("Brisa", "bia")}", music)
        press("Pausar", "Pausado: ${line("Aurora", "bia")}")
        press("Continuar", "Tocando: ${line("Aurora", "bia")}")
        press("Próximo", "Tocando: ${line("Brisa", "bia")}")
        press("Anterior", "Tocando: ${line("Aurora", "bia")}")
        shows("1. ${line("Brisa", "bia")}", music)
        press("Rádio desta música", "Desligar rádio")
        music.all().filterIsInstance<SeekBar>().single().progress = 40
        command({ state().getInt("volume") == 40 }) { tap("Aplicar volume", music) }
        assertEquals(true, state().getBoolean("radio"))
        press("Parar na sala", "Nada tocando na sala.")
        shows("Fila vazia.", music)
    }

    @Test
    fun theDialogFollowsTheRoomAndAStaleCommandReloads() {
        openMusic()
        biaSends("play_now", "t3")
        shows("Tocando: ${line("Cais", "bia")}", music)
        // bia pauses; before the app hears of it, its skip carries the old revision.
        biaSends("pause")
        music.find("Próximo")!!.performClick()
        shows(stale, music)
        shows("Pausado: ${line("Cais", "bia")}", music)
        assertEquals("t3", state().getJSONObject("current").getString("video_id"))
    }
}
