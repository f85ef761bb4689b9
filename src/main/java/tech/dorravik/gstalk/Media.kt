/*
 * Records voice notes from the microphone into Ogg/Opus files in the app cache, and plays audio
 * byte arrays through one MediaPlayer. At most one recorder and one player are held at a time.
 * Starting a recording stops playback and cancels any earlier recording, and play stops the
 * previous player first. recordingGeneration rises on every start, stop and cancel, so callers can
 * tell whether a recording they saw is still the current one. clearHistoryCache and
 * cachedAudioFiles find the cached audio by the fixed file names used here.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import java.io.File
import java.io.IOException

/**
 * Gravação de nota de voz (.ogg/Opus via MediaRecorder) e
 * reprodução via MediaPlayer.
 */
class Media(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recStarted = 0L
    private var player: MediaPlayer? = null
    /**
     * Set only after a player has started, and cleared by stopPlayback.
     */
    var playbackSourceKey: String? = null
        private set

    val hasPlayer: Boolean
        get() = player != null
    /**
     * Called only when the current player finishes on its own, after that player has been
     * released.
     */
    var onPlaybackEnded: (() -> Unit)? = null
    var recordingGeneration: Long = 0L
        private set

    val isRecording get() = recorder != null
    val isPlaying get() = player?.isPlaying == true

    fun pausePlayback() { player?.pause() }
    fun resumePlayback() { player?.start() }

    /** @param bitrateKbps taxa de bits do codec Opus, em kbps (limitada a 16–128). */
    @Throws(IOException::class)
    fun startRecording(bitrateKbps: Int) {
        stopPlayback()
        cancelRecording()   // libera recorder/arquivo anterior (sem dois microfones)

        // The timestamp keeps each recording's name distinct, and the gravacao_ prefix is what the
        // cache helpers match.
        val f = File(ctx.cacheDir, "gravacao_${System.currentTimeMillis()}.ogg")
        val newRecorder = MediaRecorder(ctx)
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            newRecorder.setAudioChannels(1)
            newRecorder.setAudioSamplingRate(48000)
            // For example, 200 becomes 128000 bits per second and 8 becomes 16000.
            newRecorder.setAudioEncodingBitRate(bitrateKbps.coerceIn(16, 128) * 1000)
            // Leaves 64 KiB of headroom under MAX_BYTES, so a finished file should pass the size
            // check in stopRecording.
            newRecorder.setMaxFileSize(MAX_BYTES - 64L * 1024)
            newRecorder.setOutputFile(f.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
        } catch (e: Exception) {
            // Fields are set only after success, so a failed start leaves isRecording false and
            // leaves no file behind.
            newRecorder.release()
            f.delete()
            throw e
        }
        recorder = newRecorder
        recordingGeneration += 1
        recFile = f
        recStarted = System.currentTimeMillis()
    }

    /** Para a gravação e devolve os bytes (ou null se curta/sem áudio). Sempre libera o mic. */
    fun stopRecording(): ByteArray? {
        val r = recorder ?: return null
        // State is cleared before stop, so the recorder is unreachable even if stop throws.
        recordingGeneration += 1
        recorder = null
        val f = recFile
        recFile = null
        // Recordings shorter than 600 ms are discarded.
        val tooShort = System.currentTimeMillis() - recStarted < 600
        try {
            r.stop()
        } catch (e: Exception) {
            r.release(); f?.delete(); return null
        }
        r.release()
        if (f == null || tooShort) { f?.delete(); return null }
        return try {
            val b = f.readBytes()
            // A file under 200 bytes or over MAX_BYTES gives null, and the finally deletes the
            // file in every case.
            if (b.size < 200 || b.size.toLong() > MAX_BYTES) null else b
        } catch (e: IOException) { null } finally { f.delete() }
    }

    fun cancelRecording() {
        val r = recorder ?: return
        recordingGeneration += 1
        recorder = null
        try { r.stop() } catch (_: Exception) {}
        r.release()
        recFile?.delete()
        recFile = null
    }

    @Throws(IOException::class)
    fun play(bytes: ByteArray, codec: String?, speed: Float = 1f, sourceKey: String? = null) {
        stopPlayback()
        // A codec starting with audio/ogg selects ogg; anything else, including null, selects
        // webm.
        val ext = if (codec?.startsWith("audio/ogg") == true) "ogg" else "webm"
        // One fixed name per extension, overwritten on each call.
        val f = File(ctx.cacheDir, "reproducao.$ext")
        f.writeBytes(bytes)
        val p = MediaPlayer()
        // A player that cannot play these bytes is released before the failure is passed on.
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource(f.absolutePath)
            p.setOnCompletionListener {
                // The identity check ignores a completion from a player that has since been
                // replaced or stopped.
                if (player === p) {
                    stopPlayback()
                    onPlaybackEnded?.invoke()
                }
            }
            p.prepare()
            if (speed != 1f) {
                p.playbackParams = p.playbackParams.setSpeed(speed)
            }
            p.start()
        } catch (e: Exception) {
            p.release()
            throw e
        }
        player = p
        playbackSourceKey = sourceKey
    }

    fun setSpeed(speed: Float) {
        // Does nothing without a player, and a speed the player rejects is ignored.
        player?.let { try { it.playbackParams = it.playbackParams.setSpeed(speed) } catch (_: Exception) {} }
    }

    fun clearHistoryCache() {
        stopPlayback()
        cancelRecording()
        ctx.cacheDir.listFiles()
            ?.filter {
                it.name == "reproducao.ogg" || it.name == "reproducao.webm" ||
                    it.name.startsWith("gravacao_") && it.name.endsWith(".ogg")
            }
            ?.forEach {
                // The first file that cannot be deleted throws and leaves any later matching files
                // in place.
                if (!it.delete()) throw IOException("Não foi possível limpar o áudio em cache.")
            }
    }

    fun cachedAudioFiles(): List<File> =
        ctx.cacheDir.listFiles()?.filter {
            it.name in setOf("reproducao.ogg", "reproducao.webm") ||
                it.name.startsWith("gravacao_") && it.name.endsWith(".ogg")
        } ?: emptyList()

    fun stopPlayback() {
        playbackSourceKey = null
        val p = player ?: return
        // Cleared before stop, so a failing stop still leaves no player referenced.
        player = null
        try { p.stop() } catch (_: Exception) {}
        p.release()
    }

    companion object {
        /** Teto de tamanho. */
        const val MAX_BYTES = 16L * 1024 * 1024
    }
}
