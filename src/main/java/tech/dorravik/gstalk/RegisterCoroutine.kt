/*
 * Registers the account, logs in with the same credentials and shows the main screen; a failure at
 * any step plays the error sound and is spoken.
 */
package tech.dorravik.gstalk

import com.google.android.material.textfield.TextInputEditText

class RegisterCoroutine(
    private val email: String,
    private val user: TextInputEditText,
    private val password: String,
    private val activity: MainActivity,
) {
    suspend fun run() {
        try {
            // Trims the handle and drops one leading @: " @nick " becomes "nick".
            Core.api.register(email, user.text?.toString().orEmpty().trim().removePrefix("@"), password)

            Core.say("Conta criada. Entrando...", true)

            Core.login(email, password, true)

            activity.showMain()
        } catch (e: Exception) {
            Core.sounds.play("error")
            Core.say("Conta não criada: ${e.message}", true)
        }
    }
}
