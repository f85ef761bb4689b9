/*
 * Builds a vertical panel of six buttons, each editing one field of the immutable RoomAudio held
 * in value. Tapping a button calls pick, which shows a choice list through Ui.choose. The chosen
 * index is turned into a new copy of value, then render rewrites every label from value and
 * Core.say announces the title and the chosen item. The init block adds the buttons and calls
 * render once, so the labels show the start value before any tap.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

/**
 * Editor dos parâmetros de áudio da sala: cada botão abre uma lista de opções
 * e mostra o valor escolhido em `value`.
 */
class RoomAudioEditor(private val ctx: Context, start: RoomAudio) {
    /**
     * Replaced only through copy inside the pick callbacks, so callers can read the current
     * settings but never assign them.
     */
    var value: RoomAudio = start
        private set

    val view: LinearLayout = Ui.vertical(ctx, 0)

    private val bApp = Ui.button(ctx, "") {
        // Index 1 maps to "music" and any other index to "voip"; render shows the label from
        // v.music, not from this string.
        pick(
            "Aplicação do áudio",
            listOf("Voz (VoIP) — padrão", "Música (sem filtros de eco, ruído e volume)"),
        ) { i -> value = value.copy(application = if (i == 1) "music" else "voip") }
    }
    private val bRate = Ui.button(ctx, "") {
        // The labels are built from RoomAudio.RATES in the same order, so list index i maps back
        // to RATES[i]; 48_000 shows as "48 kHz — padrão".
        pick("Taxa de amostragem", RoomAudio.RATES.map { "${it / 1000} kHz" + if (it == 48_000) " — padrão" else "" }) { i ->
            value = value.copy(sampleRate = RoomAudio.RATES[i])
        }
    }
    private val bCh = Ui.button(ctx, "") {
        pick("Canais", listOf("Mono — padrão", "Estéreo")) { i -> value = value.copy(channels = if (i == 1) 2 else 1) }
    }
    private val bBr = Ui.button(ctx, "") {
        pick("Taxa de bits", RoomAudio.BITRATES.map { "$it kbps" + if (it == 128) " — padrão" else "" }) { i ->
            value = value.copy(bitrateKbps = RoomAudio.BITRATES[i])
        }
    }
    private val bFec = Ui.button(ctx, "") {
        // "On" sits at index 0 here, so fec is i == 0, while the DTX list below puts "on" at index
        // 1.
        pick("Correção de erros (FEC)", listOf("Ligada — padrão", "Desligada")) { i -> value = value.copy(fec = i == 0) }
    }
    private val bDtx = Ui.button(ctx, "") {
        pick("Transmissão descontínua (DTX)", listOf("Desligada — padrão", "Ligada")) { i -> value = value.copy(dtx = i == 1) }
    }

    init {
        val g = Ui.dp(ctx, 4)
        listOf(bApp, bRate, bCh, bBr, bFec, bDtx).forEach { view.addView(Ui.full(it, g)) }
        render()
    }

    private fun pick(title: String, items: List<String>, apply: (Int) -> Unit) {
        Ui.choose(ctx, title, items) {
            apply(it)
            render()
            // The spoken text uses the full list label, so it includes the "— padrão" suffix when
            // the default is chosen.
            Core.say(title + ": " + items[it] + ".")
        }
    }

    private fun render() {
        val v = value
        bApp.text = "Aplicação: " + if (v.music) "Música" else "Voz"
        bRate.text = "Taxa de amostragem: ${v.sampleRate / 1000} kHz"
        bCh.text = "Canais: " + if (v.channels == 2) "Estéreo" else "Mono"
        bBr.text = "Taxa de bits: ${v.bitrateKbps} kbps"
        bFec.text = "Correção de erros: " + if (v.fec) "Ligada" else "Desligada"
        bDtx.text = "Transmissão descontínua: " + if (v.dtx) "Ligada" else "Desligada"
    }
}
