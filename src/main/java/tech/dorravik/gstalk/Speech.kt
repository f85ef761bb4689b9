package tech.dorravik.gstalk

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

// The application's text-to-speech, separate from TalkBack. The engine starts
// only when the first phrase needs to be spoken, and nothing is spoken while
// touch exploration is on.
object Speech {
    private var engine: TextToSpeech? = null
    private var ready = false

    fun say(ctx: Context, text: String, interrupt: Boolean) {
        if (!Prefs(ctx).speechEnabled || Ui.touchExploration(ctx)) return
        val e = engine
        if (e == null) {
            // The first call only starts the engine. Its text is spoken after a successful start,
            // always flushing the queue. Calls made before then are dropped.
            engine = TextToSpeech(ctx.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                engine?.language = Locale.forLanguageTag("pt-BR")
                // Settings are checked again because they may change while the engine starts.
                if (ready && Prefs(ctx).speechEnabled && !Ui.touchExploration(ctx)) {
                    engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "gstalk")
                }
            }
        } else if (ready) {
            e.speak(text, if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "gstalk")
        }
    }

    fun stop() { engine?.stop() }
}
