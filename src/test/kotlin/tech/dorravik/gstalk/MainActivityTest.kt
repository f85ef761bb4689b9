package tech.dorravik.gstalk

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private val act by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val root get() = act.window.decorView

    private fun start() = waitFor { root.find("Entrar no GS Talk") != null }
    private fun type(label: String, text: String) = (root.find(label) as EditText).setText(text)
    private fun click(label: String) = root.find(label)!!.performClick()
    private fun tabs(v: View = root): TabLayout? =
        v as? TabLayout ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tabs(g.getChildAt(it)) } }

    @Test
    fun emptyEmailIsRefusedWithTheAppsMessage() {
        val said = ArrayList<String>()
        Core.scope.launch { Core.spoken.collect { said += it.text } }
        start()
        click("Entrar")
        waitFor { "Digite seu e-mail." in said }
        assertTrue("Digite seu e-mail." in root.texts())
        assertNull(Core.me.value)
    }

    @Test
    fun registerShowsFiveTabsThatAltDigitsSwitch() {
        start()
        click("Criar conta")
        type("E-mail", "bia@exemplo.com")
        type("Nome de usuário", "bia")
        type("Senha", "segredo1")
        click("Criar conta e entrar")
        waitFor { tabs() != null }
        val bar = tabs()!!
        assertEquals(listOf("Salas", "Mensagens", "PTT", "Perfil", "Configurações"), (0 until bar.tabCount).map { bar.getTabAt(it)!!.text })
        val pages = (bar.parent as ViewGroup).getChildAt(2) as ViewGroup
        for (i in listOf(4, 2, 0, 3, 1)) {
            act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1 + i, 0, KeyEvent.META_ALT_ON))
            assertEquals(i, bar.selectedTabPosition)
            assertEquals(listOf(i), (0 until 5).filter { pages.getChildAt(it).visibility == View.VISIBLE })
        }
        assertEquals("bia", Core.me.value?.username)
    }

    @Test
    fun loginThenLogoutReturnsToLoginView() {
        await { Core.api.register("ana@exemplo.com", "ana", "segredo1") }
        start()
        type("E-mail", "ana@exemplo.com")
        type("Senha", "segredo1")
        click("Entrar")
        waitFor { tabs() != null }
        assertEquals("ana", Core.me.value?.username)
        tabs()!!.getTabAt(3)!!.select()
        click("Sair da conta")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { root.find("Entrar no GS Talk") != null }
        assertNull(Core.me.value)
    }
}
