/*
 * Drives MainActivity under Robolectric against the relay that AppTest provides, covering a
 * refused blank login, registration into the five-tab main view, and logging out. Each test starts
 * the activity with start(), which waits for the login heading before any input. Tests then act
 * through on-screen labels and check both the screen and Core's shared state. Core outlives the
 * activity, so the assertions on Core.me, Core.rooms and the api show what login and logout leave
 * behind.
 */
package tech.dorravik.gstalk

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private fun start() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the wait looks for the login heading.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { root.find("Entrar no GS Talk") != null }
    }
    /**
     * Stays null until the main view has been built; tests poll it to know that login went
     * through.
     */
    private fun tabs() = root.all().filterIsInstance<TabLayout>().firstOrNull()

    @Test
    fun blankLoginIsRefusedWithTheServersMessage() {
        // Collection starts before the activity does, so the refusal announcement cannot be
        // missed.
        collectSpoken()
        start()
        // With both fields empty the attempt still reaches the relay; the asserted text is the
        // relay's reason after the app's own prefix.
        press("Entrar")
        waitFor { said.any { it.startsWith("Não foi possível entrar") } }
        assertEquals("Não foi possível entrar: E-mail ou senha incorretos.", said.last())
        // The refusal must be on screen as well as spoken.
        assertTrue(said.last() in root.texts())
        assertNull(Core.me.value)
    }

    @Test
    fun registerShowsFiveTabsThatAltDigitsSwitch() {
        start()
        press("Criar conta")
        type(root, "E-mail", "bia@exemplo.com")
        type(root, "Nome de usuário", "bia")
        type(root, "Senha", "segredo1")
        press("Criar conta e entrar")
        waitFor { tabs() != null }
        val bar = tabs()!!
        assertEquals(listOf("Salas", "Mensagens", "PTT", "Perfil", "Configurações"), (0 until bar.tabCount).map { bar.getTabAt(it)!!.text })
        // The pages are the children of the third child of the tab bar's parent, one per tab, in
        // tab order.
        val pages = (bar.parent as ViewGroup).getChildAt(2) as ViewGroup
        // Tabs are visited out of order, which shows that Alt+digit selects by index and does not
        // step. Alt+1 picks index 0, so KEYCODE_1 + i maps to tab i.
        for (i in listOf(4, 2, 0, 3, 1)) {
            key(KeyEvent.KEYCODE_1 + i, KeyEvent.META_ALT_ON)
            assertEquals(i, bar.selectedTabPosition)
            // After each switch, exactly one page is visible: the selected one.
            assertEquals(listOf(i), (0 until 5).filter { pages.getChildAt(it).visibility == View.VISIBLE })
        }
        assertEquals("bia", Core.me.value?.username)
    }

    @Test
    fun loginThenLogoutReturnsToLoginView() {
        // The account is made directly through the api, so only login goes through the UI.
        await { Core.api.register("ana@exemplo.com", "ana", "segredo1") }
        val reasons = loggedOutReasons()
        start()
        type(root, "E-mail", "ana@exemplo.com")
        type(root, "Senha", "segredo1")
        press("Entrar")
        waitFor { tabs() != null }
        assertEquals("ana", Core.me.value?.username)
        // The account must first be online at the relay, so the later check shows that logout took
        // it offline.
        waitFor { relay.accounts.values.single().online }
        // Index 3 is the Perfil tab, which holds the logout button.
        tabs()!!.getTabAt(3)!!.select()
        press("Sair da conta")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { root.find("Entrar no GS Talk") != null }
        assertNull(Core.me.value)
        // Logout must end the relay session: no refresh or access token is left, and no account is
        // online.
        assertTrue(relay.byRefresh.isEmpty() && relay.byAccess.isEmpty() && relay.accounts.values.none { it.online })
        assertTrue(Core.rooms.value.isEmpty() && Core.contacts.value.isEmpty())
        assertFalse(Core.api.isAuthenticated)
        assertNull(Prefs(app).refreshToken)
        waitFor { reasons.isNotEmpty() }
        // The logout reported exactly one reason, and that reason is null.
        assertNull(reasons.single())
    }
}
