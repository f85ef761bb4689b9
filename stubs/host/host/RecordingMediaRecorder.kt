// Stands in for the device's audio encoder behind MediaRecorder, which Robolectric lacks (its shadow writes no
// file): on stop() it writes to the output file an Ogg stream as long as the recording lasted at the bitrate
// the app set, as the device would. Tests register it with @Config(shadows = [RecordingMediaRecorder::class]).
package host

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    override fun start() {
        super.start()
        started = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        val bytes = (SystemClock.uptimeMillis() - started) * audioEncodingBitRate / 8000
        File(path).writeBytes("OggS".toByteArray() + ByteArray(maxOf(0, bytes.toInt() - 4)) { (it % 251).toByte() })
    }
}
