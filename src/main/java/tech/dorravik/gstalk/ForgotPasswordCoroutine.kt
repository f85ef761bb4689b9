/*
 * Sends the trimmed email to the forgot-password call and shows the reply; any exception is passed
 * to Core.say instead.
 */
package tech.dorravik.gstalk

class ForgotPasswordCoroutine(private val activity: MainActivity, private val email: String) {
    suspend fun run() {
        try {
            val response = Core.api.forgotPassword(email.trim())
            Ui.message(activity, "Esqueci minha senha", response)
        } catch (e: Exception) {
            Core.say("Não foi possível pedir: ${e.message}", true)
        }
    }
}
