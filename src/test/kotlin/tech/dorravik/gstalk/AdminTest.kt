package tech.dorravik.gstalk

import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import relay.RelayServer

class AdminTest : AppTest() {
    /**
     * Only this e-mail gets admin rights, so the default openApp signs in as an admin and any
     * other account does not.
     */
    override fun relayServer() = RelayServer(admins = setOf("ana@exemplo.com"))

    private fun openApp(email: String = "ana@exemplo.com", username: String = "ana") {
        signIn(email, username)
        collectSpoken()
        launchMainActivity()
    }

    /**
     * F5 opens the administration menu directly; item picks an entry in it.
     */
    private fun admin(item: String) {
        key(KeyEvent.KEYCODE_F5)
        choose("Administração do servidor", item)
    }

    /**
     * Yields null when the login succeeds and the error message otherwise, so tests can look for a
     * status code such as 403 in it.
     */
    private fun loginFails(p: Peer) = runCatching {
        p.call("POST", "/v1/auth/login", JSONObject().put("email", p.email).put("password", p.password).put("remember", false).put("device_label", "teste"))
    }.exceptionOrNull()?.message

    @Test
    fun fromTheOnlineListAPersonIsMovedToARoomAndAnotherKicked() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        // A password-protected room that caio creates; the move later lets bia in without that
        // password.
        val room = JSONObject(caio.call("POST", "/v1/rooms", JSONObject().put("title", "Reunião").put("password", "1234"))).getString("id")
        // Heartbeats make both peers show in the online list.
        for (p in listOf(bia, caio)) p.call("POST", "/v1/presence/heartbeat", JSONObject())
        caio.stayIn(room)
        openApp()

        // Alt+5 opens the settings tab, where the admin reaches the menu by tapping its entry
        // instead of F5.
        key(KeyEvent.KEYCODE_5, KeyEvent.META_ALT_ON)
        root.find("Administração (F5)")!!.performClick()
        choose("Administração do servidor", "Pessoas online")
        // choose returns the listed items. bia has no room suffix, while caio is shown with his
        // room.
        val listed = choose("Pessoas online", "bia (bia@exemplo.com)")
        assertEquals(listOf("bia (bia@exemplo.com)", "caio (caio@exemplo.com), na sala Reunião"), listed)
        choose("Administrar bia", "Mover para outra sala")
        choose("Mover bia para", "Reunião")
        waitFor { "bia foi movido para a sala Reunião." in said }
        bia.call("POST", "/v1/rooms/$room/presence", JSONObject())  // let in without the password

        admin("Pessoas online")
        choose("Pessoas online", "caio (caio@exemplo.com), na sala Reunião")
        choose("Administrar caio", "Chutar (desconectar)")
        answer("Chutar caio")
        waitFor { "caio foi desconectado." in said }
        val refused = runCatching { caio.call("GET", "/v1/me") }.exceptionOrNull()?.message
        // After the kick the relay rejects caio's session with 401 and a reason text.
        assertTrue("$refused", refused!!.startsWith("GET /v1/me -> 401 {\"detail\":\"Você foi desconectado"))
    }

    @Test
    fun banByEmailThenUnbanFromTheBannedList() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        openApp()
        admin("Chutar ou banir por e-mail")
        // The surrounding spaces are trimmed: the next menu is titled with the bare e-mail.
        answer("Chutar ou banir por e-mail", " bia@exemplo.com ")
        choose("bia@exemplo.com", "Banir (até desbanir)")
        waitFor { "bia@exemplo.com foi banido." in said }
        // A banned account's login is refused with 403.
        assertTrue(loginFails(bia).orEmpty().contains("403"))

        admin("Pessoas banidas")
        choose("Banidos (toque para desbanir)", "bia@exemplo.com (bia)")
        answer("Desbanir")
        waitFor { "bia@exemplo.com foi desbanido." in said }
        // null means bia can log in again after the unban.
        assertNull(loginFails(bia))
        admin("Pessoas banidas")
        waitFor { "Nenhum e-mail banido." in said }
    }

    @Test
    fun announcementReachesEveryoneTrimmed() {
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        openApp()
        admin("Anúncio para todos")
        answer("Anúncio para todos", "  Reunião às cinco  ")
        waitFor { "Anúncio enviado para todos os conectados." in said }
        // bia reads the notice as a receiver; sender_label is ana's username, not her e-mail.
        val notice = JSONObject(bia.call("GET", "/v1/notices")).getJSONArray("notices").getJSONObject(0)
        assertEquals("Reunião às cinco", notice.getString("text"))
        assertEquals("ana", notice.getString("sender_label"))
    }

    @Test
    fun nonAdminSeesNoAdministrationAndTheServerRefusesItsActions() {
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        openApp("bia@exemplo.com", "bia")
        key(KeyEvent.KEYCODE_5, KeyEvent.META_ALT_ON)
        // Waits for the screen's last entry, so the absence of the admin entry is checked on a
        // fully built screen.
        waitFor { root.find("Procurar atualização") != null }
        assertNull(root.find("Administração (F5)"))
        key(KeyEvent.KEYCODE_F5)
        // For a non-admin, F5 opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())

        // Calling Core.adminAction directly bypasses the hidden UI. It returns false, the server's
        // refusal is spoken, and caio's session still works afterwards.
        assertFalse(await { Core.adminAction("kick", caio.id, null) })
        waitFor { "A ação de administrador falhou: Só administradores podem fazer isso." in said }
        assertEquals(caio.id, JSONObject(caio.call("GET", "/v1/me")).getString("id"))
    }
}
