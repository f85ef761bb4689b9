package tech.dorravik.gstalk

import android.view.KeyEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException

// Mesa de som: atalhos ctrl+1..9 (reproduzir efeito) e ctrl+0 (pausar o
// que está tocando; dois toques rápidos param), também pelo teclado
// numérico, e as telas de configuração dos efeitos.
object EffectsUi {
    // Para distinguir "pausar" (um toque) de "parar a música atual" (dois
    // toques dentro do mesmo intervalo, na mesma tecla ctrl+0).
    private var lastZero: Long? = null

    // Devolve true quando consumiu o evento, devolve false se o atalho não
    // é de efeito — aí quem manda é o resto da Activity.
    fun handleShortcut(act: MainActivity, event: KeyEvent): Boolean {
        if (!event.hasModifiers(KeyEvent.META_CTRL_ON)) return false
        // Algarismo da tecla, na fileira de números ou no teclado numérico
        val digit = when (event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> return false
        }
        // Only the first down event acts, so holding the key doesn't repeat the effect. The
        // matching KeyUp is still consumed below.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            if (digit == 0) {
                // ctrl+0 pausa. Dois toques rápidos na mesma tecla
                // (ctrl+0, ctrl+0, até 400 ms) param de vez.
                val t = lastZero
                // Measured with the event clock. A negative gap never counts as a double press.
                val twice = t != null && (event.eventTime - t) in 0..400
                // Cleared after a double press, so a third quick ctrl+0 pauses again instead of
                // stopping again.
                lastZero = if (twice) null else event.eventTime
                run(act) { Effects.control(if (twice) "stop" else "pause") }
            } else {
                // Any other digit breaks a pending ctrl+0 double press.
                lastZero = null
                // Keys 1..9 map to slots 0..8. The board passes its list index without this shift.
                run(act) { Effects.play(digit - 1) }
            }
        }
        return true // consome o KeyDown e o KeyUp
    }

    private fun run(act: MainActivity, action: suspend () -> Unit) {
        act.lifecycleScopeLaunch {
            // Cancellation is rethrown so the coroutine ends normally. Only real failures are
            // reported.
            try { action() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Core.say("Não foi possível controlar o efeito: " + e.message, true)
            }
        }
    }

    // Lista os nove efeitos com o que está configurado, seguidos dos
    // controles de reprodução, num AlertDialog.
    fun board(act: MainActivity) {
        val items = (0 until Effects.SLOTS).map { Effects.label(it) } + listOf(
            "Pausar efeito atual", "Retomar efeito", "Parar efeito atual", "Parar todos os efeitos")
        MaterialAlertDialogBuilder(act)
            .setTitle("Efeitos sonoros (mesa de som)")
            .setItems(items.toTypedArray()) { _, i ->
                lastZero = null
                // Indices 9..12 follow the nine slots, so these cases must stay in the same order
                // as the items built above.
                when (i) {
                    9 -> run(act) { Effects.control("pause") }
                    10 -> run(act) { Effects.control("resume") }
                    11 -> run(act) { Effects.control("stop") }
                    12 -> { Effects.stopAll(); Core.say("Efeitos sonoros parados.") }
                    else -> run(act) { Effects.play(i) }
                }
            }
            .setNegativeButton("Fechar", null)
            // Atalhos também com o foco já dentro da lista aberta.
            .setOnKeyListener { _, _, k -> handleShortcut(act, k!!) }
            .show()
    }

    // Configuração dos efeitos: lista os nove; cada um permite escolher o
    // arquivo, ouvi-lo só para si ou removê-lo.
    fun configure(act: MainActivity) {
        val options = (0 until Effects.SLOTS).map { Effects.label(it) }
        Ui.choose(act, "Configurar efeitos sonoros", options) { i -> slotOptions(act, i) }
    }

    private fun slotOptions(act: MainActivity, slot: Int) {
        // "Ouvir só para mim" and "Remover" appear only when the slot has a file.
        val hasFile = Effects.fileOf(slot) != null
        val items = buildList {
            add("Escolher arquivo de áudio")
            if (hasFile) { add("Ouvir só para mim"); add("Remover") }
            add("Voltar")
        }
        // The choice is matched by label text, so these strings must match the ones added above
        // exactly.
        Ui.choose(act, Effects.label(slot), items) { idx ->
            when (items[idx]) {
                "Escolher arquivo de áudio" -> {
                    act.pickAudio { uri, name ->
                        act.lifecycleScopeLaunch {
                            try {
                                Effects.set(act, slot, uri, name)
                                Core.say("Efeito ${slot + 1} configurado: ${Effects.nameOf(slot)}.", true)
                            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                                Core.sounds.play("error")
                                Core.say("Não foi possível usar esse arquivo: " + e.message, true)
                            }
                            // The configuration list reopens whether the file was accepted or not, unless
                            // the screen closed meanwhile.
                            configure(act)
                        }
                    }
                }
                "Ouvir só para mim" -> { lastZero = null; run(act) { Effects.preview(slot) }; slotOptions(act, slot) }
                "Remover" -> MaterialAlertDialogBuilder(act)
                    .setTitle("Remover efeito ${slot + 1}")
                    .setMessage("Remover " + Effects.nameOf(slot) + " do efeito ${slot + 1}?")
                    .setPositiveButton("Remover") { _, _ ->
                        Effects.remove(slot); Core.say("Efeito ${slot + 1} removido.", true); configure(act)
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
                else -> configure(act)
            }
        }
    }
}
