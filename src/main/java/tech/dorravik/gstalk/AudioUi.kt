/*
 * Shows a menu of actions for one audio feed item and dispatches the chosen index to Core: play or
 * pause, restart from the beginning, pick a playback speed, or save the audio to a file the user
 * chooses. Nothing is shown unless the context unwraps to a MainActivity.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.content.ContextWrapper

object AudioUi {
    fun options(context: Context, item: FeedItem) {
        // Unwrap the context chain until the hosting activity is reached
        var current = context
        while (current is ContextWrapper && current !is MainActivity) {
            // Stops if a wrapper reports itself as its own base, which would otherwise loop
            // forever.
            if (current.baseContext === current) break
            current = current.baseContext
        }
        val act = current as? MainActivity ?: return
        val choices =
                listOf(
                        "Reproduzir ou pausar",
                        "Ouvir desde o início",
                        "Velocidade: ${Core.audioSpeed(item)}x",
                        "Salvar áudio",
                )
        Ui.choose(act, "Opções do áudio de ${item.author}", choices) { index ->
            when (index) {
                0 -> act.lifecycleScopeLaunch { Core.playAudio(item) }
                1 -> act.lifecycleScopeLaunch { Core.playAudio(item, restart = true) }
                2 ->
                        Ui.choose(act, "Velocidade do áudio", listOf("1x, normal", "1,5x", "2x")) { value ->
                            Core.setAudioSpeed(item, listOf(1f, 1.5f, 2f)[value])
                        }
                3 -> {
                    val codec = item.codec
                    // A null codec or any codec not starting with audio/ogg falls back to webm,
                    // which also sets the mime type when the codec is null.
                    val extension = if (codec?.startsWith("audio/ogg") == true) "ogg" else "webm"
                    val fileName = "gstalk_${item.audioId}.$extension"
                    val mime = item.codec ?: "audio/$extension"
                    act.saveFile(fileName, mime) { uri ->
                        act.lifecycleScopeLaunch { Core.saveAudio(item, uri) }
                    }
                }
            }
        }
    }
}
