/*
 * Tests the Perfil tab: choosing a profile photo, changing the display name and the user name, and
 * changing the password. All of these go through dialogs whose fields are found by their labels.
 * openProfile signs in, starts the activity, switches tabs with Alt+4 and waits for the Trocar
 * senha button. Results are read from collected speech, from the account stored at the relay and
 * from Core.
 */
package tech.dorravik.gstalk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    /** Signs in, starts the app and goes to the Perfil tab with Alt+4. */
    private fun openProfile(): View {
        signIn()
        collectSpoken()
        launchMainActivity()
        key(KeyEvent.KEYCODE_4, KeyEvent.META_ALT_ON)
        waitFor { root.find("Trocar senha") != null }
        return root
    }

    /** Fills the dialog's fields (by label) and presses its positive button. */
    private fun answer(title: String, vararg fields: Pair<String, String>) {
        // alert finds the open dialog with this title.
        val d = alert(title)
        // Each label must belong to an EditText, or the cast fails.
        for ((label, text) in fields) (d.window!!.decorView.find(label) as EditText).setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun chosenPhotoIsUploadedAsASmallerJpegAndShown() {
        val root = openProfile()
        val png = File(app.cacheDir, "foto.png")
        // A blank 2100×1000 PNG serves as the chosen photo.
        ImageIO.write(BufferedImage(2100, 1000, BufferedImage.TYPE_INT_RGB), "png", png)
        root.find("Escolher foto de perfil")!!.performClick()
        val sa = shadowOf(act)
        // The photo button starts an activity for result; the test reads that request and answers
        // it itself.
        val req = sa.nextStartedActivityForResult
        // Only JPEG, PNG and WebP are offered, in that order.
        assertEquals(listOf("image/jpeg", "image/png", "image/webp"), req.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor { "Foto de perfil atualizada." in said }

        val id = Core.me.value!!.id
        // The stored bytes and their MIME type are read together under relay.lock.
        val (photo, mime) = relay.lock.withLock { relay.accounts.getValue(id).let { it.photo!! to it.photoMime } }
        assertEquals("image/jpeg", mime)
        // 2100 px wide: sampled by 4 until the longest side is at most 1024 px.
        assertEquals(525, ImageIO.read(ByteArrayInputStream(photo)).width)

        // The viewer must show the uploaded image, at the same 525 px width.
        root.find("Ver minha foto de perfil")!!.performClick()
        val image = dialog("Foto de ana").window!!.decorView.find("Foto de perfil de ana") as ImageView
        assertEquals(525, (image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun displayNameAndUserNameAreSavedAndATakenUserNameRefused() {
        val root = openProfile()
        val bia = Peer(relay, "bia@exemplo.com", "bia")
        root.find("Mudar nome de exibição")!!.performClick()
        // Spaces around the name must be trimmed: "  Ana Souza " is saved as "Ana Souza".
        answer("Nome de exibição", "Nome" to "  Ana Souza ")
        waitFor { "Nome atualizado." in said }
        root.find("Mudar nome de usuário")!!.performClick()
        // The leading space and "@" must be dropped: " @aninha" is saved as "aninha".
        answer("Nome de usuário", "Usuário (sem @)" to " @aninha")
        waitFor { "Usuário atualizado." in said }
        // The result is read through bia's user search, which shows what another account sees.
        val found = JSONArray(bia.call("GET", "/v1/users/search?query=aninha")).getJSONObject(0)
        assertEquals("Ana Souza", found.getString("display_name"))
        assertEquals("aninha", found.getString("username"))
        assertTrue(root.texts().any { "Nome: Ana Souza\nUsuário: @aninha" in it })

        root.find("Mudar nome de usuário")!!.performClick()
        answer("Nome de usuário", "Usuário (sem @)" to "bia")
        // "bia" already belongs to the peer, so the change is refused with the relay's reason.
        waitFor { "Não foi possível salvar: Este nome de usuário já está em uso." in said }
        // The refused change leaves Core.me with the last saved name.
        assertEquals("aninha", Core.me.value?.username)
    }

    @Test
    fun passwordChangesOnlyWithEqualNewPasswordsAndTheRightCurrentOne() {
        val root = openProfile()
        // Each call opens the dialog again and fills in all three fields.
        fun change(current: String, new1: String, new2: String) {
            root.find("Trocar senha")!!.performClick()
            answer("Trocar senha", "Senha atual" to current, "Nova senha" to new1, "Repita a nova senha" to new2)
        }
        // New passwords that differ are refused with their own message.
        change("segredo1", "novasenha", "outrasenha")
        waitFor { "As senhas novas não são iguais." in said }
        // A wrong current password is refused with the relay's reason after the "Senha não
        // trocada: " prefix.
        change("errada", "novasenha", "novasenha")
        waitFor { "Senha não trocada: Senha atual incorreta." in said }
        change("segredo1", "novasenha", "novasenha")
        waitFor { "Senha trocada." in said }
        // The relay ended the other sessions: this one goes on.
        assertEquals("ana", await { Core.api.me() }.username)

        // A fresh Core has no session, so the logins below must go through the password.
        restartCore()
        // runCatching keeps the failure as a value; the old password must fail with the relay's
        // message.
        val old = await { runCatching { Core.login("ana@exemplo.com", "segredo1", true) } }
        assertEquals("E-mail ou senha incorretos.", old.exceptionOrNull()?.message)
        await { Core.login("ana@exemplo.com", "novasenha", true) }
        assertEquals("ana", Core.me.value?.username)
    }
}
