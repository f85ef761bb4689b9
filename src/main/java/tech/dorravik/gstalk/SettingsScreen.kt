/*
 * Builds the settings screen as one scrolling vertical column, in which the on-screen and
 * screen-reader order is simply the order of calls in init. Each section call adds a heading, and
 * the toggle, choice-button and action helpers append controls beneath it. Every control writes
 * straight to Core.prefs when changed. Theme and text size rebuild the activity through recreate,
 * while the volume and bitrate buttons rewrite their own label in place. The administration entry
 * always stays in the layout, but its visibility follows Core.me, so it shows or hides as the
 * signed-in profile changes.
 */
package tech.dorravik.gstalk

import android.view.View
import android.widget.ScrollView
import androidx.core.view.ViewCompat

/** Tela "Configurações": aparência, fala e sons, anúncios, microfone e as ferramentas do app. */
class SettingsScreen(private val act: MainActivity) {

    /**
     * The root that MainActivity places; it is assigned in init only after box exists, and all
     * content goes into box rather than here.
     */
    val view: ScrollView
    private val box = Ui.vertical(act)
    private val prefs = Core.prefs

    init {
        // box must be inside the ScrollView before anything is added, so a long list scrolls
        // instead of being cut off.
        view = ScrollView(act).apply { addView(box) }
        box.addView(Ui.heading(act, "Configurações"))

        section("Aparência")
        // A new theme or text size only shows once the activity is built again.
        val theme = Ui.button(act, "Tema: ${THEME_LABELS[THEMES.indexOf(prefs.theme).coerceAtLeast(0)]}") {
            // Choosing the theme already in use does nothing, so no needless recreate. The label
            // above falls back to index 0 ("Escuro — padrão") when prefs.theme is not in THEMES,
            // since indexOf then gives -1.
            Ui.choose(act, "Tema", THEME_LABELS) { i ->
                if (THEMES[i] != prefs.theme) { prefs.theme = THEMES[i]; act.recreate() }
            }
        }
        box.addView(Ui.full(theme, Ui.dp(act, 4)))
        val font = Ui.button(act, "Tamanho do texto: ${prefs.fontScale}%") {
            // Index i maps back into FONT_SCALES because the labels are built from that list in
            // the same order; 100 alone is marked as the default.
            Ui.choose(act, "Tamanho do texto", FONT_SCALES.map { "$it%" + if (it == 100) " — padrão" else "" }) { i ->
                if (FONT_SCALES[i] != prefs.fontScale) { prefs.fontScale = FONT_SCALES[i]; act.recreate() }
            }
        }
        box.addView(Ui.full(font, Ui.dp(act, 4)))
        // These three toggles only store the value; unlike theme and size they do not recreate the
        // activity here.
        toggle("Espaçamento maior entre letras e linhas", prefs.textSpacing) { prefs.textSpacing = it }
        toggle("Realce forte do foco", prefs.ultraFocus) { prefs.ultraFocus = it }
        toggle("Reduzir animações", prefs.reducedMotion) { prefs.reducedMotion = it }

        section("Fala e sons")
        toggle("Voz própria do app (além do leitor de tela)", prefs.speechEnabled) {
            prefs.speechEnabled = it
            // Turning the app's voice off also cuts any speech already under way instead of
            // letting it finish.
            if (!it) Speech.stop()
        }
        toggle("Falar \"espaço\" ao digitar um espaço", prefs.speakSpace) { prefs.speakSpace = it }
        toggle("Sons de aviso", prefs.earconsEnabled) { prefs.earconsEnabled = it }
        // lateinit lets the click lambda rewrite the label of the very button it belongs to; the
        // lambda runs only on click, after the assignment.
        lateinit var volume: com.google.android.material.button.MaterialButton
        volume = Ui.button(act, "Volume dos sons de aviso: ${prefs.earconVolume}%") {
            Ui.choose(act, "Volume dos sons de aviso", VOLUMES.map { "$it%" }) { i ->
                prefs.earconVolume = VOLUMES[i]
                volume.text = "Volume dos sons de aviso: ${prefs.earconVolume}%"
                // A sample sound plays right after storing, so the chosen level can be judged at
                // once.
                Core.sounds.play("announcement")
            }
        }
        box.addView(Ui.full(volume, Ui.dp(act, 4)))

        section("Anúncios")
        toggle("Anunciar mensagens da sala", prefs.announceRoomMessages) { prefs.announceRoomMessages = it }
        toggle("Anunciar quem entra e sai", prefs.announceConnections) { prefs.announceConnections = it }
        toggle("Anunciar mensagens privadas", prefs.announcePrivateMessages) { prefs.announcePrivateMessages = it }

        section("Microfone")
        toggle("Ignorar silêncio e ruído do microfone", prefs.ignoreSilence) { prefs.ignoreSilence = it }
        // Same self-referencing pattern as volume; 128 kbps is marked as the default in the list.
        lateinit var bitrate: com.google.android.material.button.MaterialButton
        bitrate = Ui.button(act, "Qualidade do microfone: ${prefs.bitrate} kbps") {
            Ui.choose(act, "Qualidade do microfone", RoomAudio.BITRATES.map { "$it kbps" + if (it == 128) " — padrão" else "" }) { i ->
                prefs.bitrate = RoomAudio.BITRATES[i]
                bitrate.text = "Qualidade do microfone: ${prefs.bitrate} kbps"
                Core.say("Qualidade do microfone: ${prefs.bitrate} kbps. Vale a partir da próxima entrada em sala ou gravação.")
            }
        }
        box.addView(Ui.full(bitrate, Ui.dp(act, 4)))

        section("Ferramentas")
        action("Dispositivos de som e testes") { AdvancedUi.sound(act) }
        action("Efeitos sonoros") { EffectsUi.configure(act) }
        action("Medir conexão (F1)") { AdvancedUi.ping(act) }
        action("Mensagens para todos (F3)") { AdvancedUi.notices(act) }
        // Kept in a val so the Core.me collector below can hide it.
        val admin = action("Administração (F5)") { AdvancedUi.admin(act) }
        action("Ajuda e atalhos (Alt+H)") { AdvancedUi.help(act) }
        action("Procurar atualização") { act.checkUpdate(true, false) }

        // AdvancedUi.admin opens only for admins, so the entry is shown only to them.
        act.collect(Core.me) { admin.visibility = if (it?.isAdmin == true) View.VISIBLE else View.GONE }
    }

    private fun section(title: String) {
        box.addView(Ui.text(act, title, 18f).apply {
            // Marking titles as accessibility headings lets screen-reader users jump between
            // sections; padding is 16 dp above and 4 dp below.
            ViewCompat.setAccessibilityHeading(this, true)
            setPadding(0, Ui.dp(act, 16), 0, Ui.dp(act, 4))
        })
    }

    private fun toggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        // Switches get no extra margin, unlike buttons, which get 4 dp.
        box.addView(Ui.full(Ui.switch(act, text, checked, onChange)))
    }

    /**
     * Returns the button so a caller can change it later, as done for the administration entry.
     */
    private fun action(text: String, onClick: () -> Unit) =
        Ui.button(act, text, onClick).also { box.addView(Ui.full(it, Ui.dp(act, 4))) }

    companion object {
        /** The four values Prefs.theme and Appearance know, in this order. */
        private val THEMES = listOf("dark", "hc-white", "hc-light", "hc-yellow")
        /**
         * Must stay index-aligned with THEMES, because a chosen label's index is used to read
         * THEMES.
         */
        private val THEME_LABELS = listOf(
            "Escuro — padrão", "Alto contraste: branco no preto",
            "Alto contraste claro: preto no branco", "Alto contraste: amarelo no preto",
        )
        /** Prefs keeps fontScale within 100–200. */
        private val FONT_SCALES = listOf(100, 125, 150, 175, 200)
        /**
         * Eleven steps: 0, 10, …, 100.
         */
        private val VOLUMES = (0..100 step 10).toList()
    }
}
