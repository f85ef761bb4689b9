/*
 * Logs in with the credentials and the checkbox state, then shows the main screen; on any
 * exception it plays the error sound, writes the reason to the status text and speaks it.
 */
package tech.dorravik.gstalk

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

class LoginCoroutine(
    private val email: String,
    private val password: String,
    private val remember: MaterialCheckBox,
    private val activity: MainActivity,
    private val status: TextView,
    private val enter: MaterialButton,
) {
    suspend fun run() {
        try {
            Core.login(email, password, remember.isChecked)
            activity.showMain()
        } catch (e: Exception) {
            Core.sounds.play("error")
            status.text = "Não foi possível entrar: ${e.message}"
            // Speaks the text just set, so the screen and speech match.
            Core.say(status.text.toString(), true)
        } finally {
            enter.isEnabled = true
        }
    }
}
