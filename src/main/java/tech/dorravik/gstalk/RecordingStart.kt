/*
 * Starts a voice recording at the preferred bitrate after an optional start beep; on failure it
 * clears the recording state, plays an error sound and announces the reason.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.delay

class RecordingStart {
    suspend operator fun invoke() {
        // Dá tempo para o bipe curto sair antes do início capturado.
        if(Core.sounds.play("recordStart")) delay(100)
        try{
            Core.media.startRecording(Core.prefs.bitrate)
            Core.say("Gravando mensagem de voz. Para enviar, toque de novo ou pressione Control R.",true)
        }catch(e:Exception){
            Core.recordingPeer=null
            Core.recording.value=false
            Core.sounds.play("error")
            Core.say("N\u00e3o foi poss\u00edvel iniciar a grava\u00e7\u00e3o: ${e.message}",true)
        }
    }
}
