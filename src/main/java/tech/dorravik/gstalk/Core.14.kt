package tech.dorravik.gstalk

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object Core {
    lateinit var api: Api
    private var lastAudioItem: FeedItem? = null
    lateinit var voice: Voice
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val me = MutableStateFlow<Profile?>(null)
    private val call = MutableStateFlow<Call?>(null)
    private val callConnected = MutableStateFlow(false)
    private val callMuted = MutableStateFlow(false)
    private val audioSpeeds = mutableMapOf<String, Float>()

    /**
     * Speeds are kept in memory per item key, defaulting to 1x.
     */
    fun audioSpeed(item: FeedItem): Float = audioSpeeds[item.key] ?: 1f

    fun setAudioSpeed(item: FeedItem, speed: Float) {
        // Only 1x, 1.5x and 2x are allowed. Any other value throws IllegalArgumentException.
        require(speed in listOf(1f, 1.5f, 2f))
        audioSpeeds[item.key] = speed
        // Speed applies at once only if this item is loaded in the player. Otherwise it is kept
        // for the next play.
        if (media.playbackSourceKey == item.key && media.hasPlayer) media.speed = speed
        say("Velocidade do áudio: ${speed}x.")
    }

    suspend fun saveAudio(item: FeedItem, uri: Uri) {
        try {
            val bytes = if (item.audioScope == "room") api.roomRecordingBytes(item.audioId) else api.voiceNoteBytes(item.audioId)
            withContext(Dispatchers.IO) { writeAudio(uri, bytes) }
            say("Áudio salvo.", important = true)
        } catch (e: Exception) {
            say("Não foi possível salvar o áudio: ${e.message}", important = true)
        }
    }

    suspend fun playAudio(item: FeedItem, speed: Float = audioSpeed(item), restart: Boolean = false) {
        try {
            // Same item with a live player toggles pause and resume. restart forces a fresh fetch
            // and playback from the start.
            if (!restart && media.playbackSourceKey == item.key && media.hasPlayer) {
                if (media.isPlaying) {
                    media.pausePlayback()
                    say("Áudio pausado.")
                } else {
                    media.resumePlayback()
                    say("Reprodução retomada.")
                }
            } else {
                val bytes = if (item.audioScope == "room") api.roomRecordingBytes(item.audioId) else api.voiceNoteBytes(item.audioId)
                media.play(bytes, item.codec, speed, item.key)
                lastAudioItem = item
            }
        } catch (e: Exception) {
            sounds.play("error")
            say("Áudio indisponível: ${e.message}", important = true)
        }
    }

    /**
     * Gives the other party. If the own profile is not loaded, this falls back to the caller.
     */
    fun peerOf(c: Call?): String? = c?.let { if (it.callerId == me.value?.id) it.calleeId else it.callerId }

    suspend fun startCall(contact: Profile, video: Boolean = false) {
        if (call.value != null) {
            say("Já existe uma chamada em andamento.", important = true)
            return
        }
        try {
            val result = api.startCall(contact.id, video)
            call.value = result
            startRing(outgoing = true)
            say("${if (video) "Chamada de vídeo para" else "Chamando"} ${contact.label}...", important = true)
            refreshServiceNotification()
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível ligar: ${e.message}", important = true)
        }
    }

    suspend fun toggleCamera() {
        if (!callConnected.value) {
            say("A câmera funciona durante uma chamada conectada.", important = true)
            return
        }
        try {
            val enabled = !voice.cameraOn.value
            voice.setCamera(enabled)
            say(if (enabled) "Câmera ligada." else "Câmera desligada.", important = true)
        } catch (e: Exception) {
            sounds.play("error")
            say("Não foi possível usar a câmera: ${e.message}", important = true)
        }
    }

    fun acceptCall() {
        scope.launch {
            val current = call.value ?: return@launch
            runCatching {
                voice.resetForNewCall(current.id)
                startOutgoingTone()
                voice.start(current.roomId)
                audioDevices.setPreferredDevice(null)
                api.acceptCall(current.id)
                call.value = call.value?.copy(state = "connecting")
                // Mic and camera setup run in their own runCatching, so a failure there does not
                // undo an accept the server already took.
                runCatching {
                    voice.setMic(!callMuted.value)
                    voice.setCamera(false)
                }
                sounds.play("connect")
                refreshServiceNotification()
            }.onFailure { e ->
                stopRing()
                // A failure to stop voice is attached to the accept error, so the spoken message
                // still reports why accepting failed.
                runCatching { voice.stop() }.onFailure { e2 -> e.addSuppressed(e2) }
                sounds.play("error")
                say("Não foi possível aceitar: ${e.message}", important = true)
            }
        }
    }

    fun declineOrEndCall() {
        scope.launch {
            val current = call.value ?: return@launch
            runCatching {
                // Decline applies only while ringing with no local role in voice. Every other case
                // ends the call.
                if (current.state == "ringing" && voice.localRole == null) api.declineCall(current.id)
                else api.endCall(current.id)
            }.onSuccess {
                callDebug.add("endCall", "Chamada encerrada: ${current.id}")
            }.onFailure { e ->
                callDebug.addError("endCall", e, "Encerrando chamada ${current.id}")
            }
            // Local teardown runs whether or not the server request succeeded, so the app never
            // stays stuck in a call.
            voice.stop()
            stopCallCameraToggle()
            call.value = null
            callConnected.value = false
            // The mute flag is cleared so the next call starts with the mic open.
            callMuted.value = false
            stopRing()
            audioDevices.setPreferredDevice(null)
            CallStarter.refreshNotification(this@Core)
            refreshServiceNotification()
            if (call.value == null) stopForegroundService()
            sounds.play("end")
            say("Chamada encerrada.", important = true)
        }
    }

    suspend fun toggleCallMute() {
        val current = call.value ?: return
        // Mute is recorded even before connecting. acceptCall applies it to the mic once
        // connected.
        callMuted.value = !callMuted.value
        if (callConnected.value) {
            try {
                voice.setMic(!callMuted.value)
            } catch (e: Exception) {
            }
        }
        say(if (callMuted.value) "Microfone da chamada silenciado." else "Microfone da chamada ativado.", important = false)
        if (call.value?.id != current.id) return
    }
}
