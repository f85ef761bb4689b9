package tech.dorravik.gstalk

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Campo de uma linha que envia com a tecla Enviar do teclado ou Enter. */
internal fun sendField(ctx: Context, hint: String, onSend: () -> Unit): EditText = plainEdit(ctx, hint).apply {
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    imeOptions = EditorInfo.IME_ACTION_SEND
    minHeight = Ui.dp(ctx, 48)
    Ui.spaceEcho(this)
    setOnEditorActionListener { _, action, event ->
        when {
            // Enter de teclado físico: envia na descida, consome também a subida.
            event?.keyCode == KeyEvent.KEYCODE_ENTER -> { if (event.action == KeyEvent.ACTION_DOWN) onSend(); true }
            action == EditorInfo.IME_ACTION_SEND -> { onSend(); true }
            else -> false
        }
    }
}

/** Campo de texto com botão Enviar (chat da sala). Quem usa limpa com clear() depois de enviar. */
class Composer(act: MainActivity, hint: String, private val onSend: (String) -> Unit) {
    private val input = sendField(act, hint) { send() }
    val view = Ui.row(act, Ui.weighted(input, 1f, Ui.dp(act, 6)), Ui.button(act, "Enviar") { send() })

    fun clear() = input.setText("")

    private fun send() {
        // Texto vazio ou só de espaços não é enviado.
        val text = input.text.toString().trim()
        if (text.isNotEmpty()) onSend(text)
    }
}
