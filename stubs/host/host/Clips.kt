// Stands in for the device's media framework knowing a clip, which Robolectric's MediaPlayer and MediaExtractor lack
// (they know only what a test registered beforehand): the player learns a file's length from the file itself (a PCM
// WAV from its header, an Ogg Opus stream from its last page's granule position at 48 kHz) and keeps the playback
// params (speed) it is given; the extractor reads a PCM WAV's one track (audio/raw, which Robolectric's default codec
// passes through as the device's raw decoder does).
// Other files stay unknown, and fail as on a device without the codec. Tests register both with
// @Config(shadows = [ClipPlayer::class, WavExtractor::class]).
package host

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A 16-bit PCM WAV file's format and samples, or null for anything else. */
class Wav(val rate: Int, val channels: Int, val pcm: ByteArray) {
    companion object {
        fun read(f: File): Wav? {
            val b = f.readBytes()
            if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
            val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            var p = 12
            var rate = 0
            var channels = 0
            while (p + 8 <= b.size) {
                val size = le.getInt(p + 4)
                when (String(b, p, 4)) {
                    "fmt " -> if (le.getShort(p + 8).toInt() == 1 && le.getShort(p + 22).toInt() == 16) {
                        channels = le.getShort(p + 10).toInt(); rate = le.getInt(p + 12)
                    }
                    "data" -> return if (rate > 0) Wav(rate, channels, b.copyOfRange(p + 8, minOf(b.size, p + 8 + size))) else null
                }
                p += 8 + size + (size and 1)
            }
            return null
        }
    }
}

@Implements(MediaPlayer::class)
class ClipPlayer : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    fun setPlaybackParams(p: PlaybackParams) { params = p }

    @Implementation
    override fun setDataSource(path: String) {
        val f = File(path)
        val ms = if (f.isFile) Wav.read(f)?.let { it.pcm.size * 1000L / (it.rate * it.channels * 2) } ?: oggMs(f.readBytes()) else null
        if (ms != null) addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms.toInt(), 0))
        super.setDataSource(path)
    }

    private fun oggMs(b: ByteArray): Long? {
        val page = (b.size - 27 downTo 0).firstOrNull { String(b, it, 4, Charsets.ISO_8859_1) == "OggS" } ?: return null
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(page + 6) / 48
    }
}

@Implements(MediaExtractor::class)
class WavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val wav = Wav.read(File(path))
        // The file is read as it is now: tracks known from an earlier file are forgotten.
        reset()
        if (wav != null) addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", wav.rate, wav.channels), wav.pcm)
        super.setDataSource(path)
    }
}
