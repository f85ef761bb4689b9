// Stands in for WebRTC's JavaAudioDeviceModule builder in the LiveKit Android SDK: it records the settings the app's
// customizer makes; the stand-in Room reads the capture rate and stereo input from it (there is no audio device here).
package livekit.org.webrtc.audio

import android.content.Context
import android.media.MediaRecorder

object JavaAudioDeviceModule {
    class Builder internal constructor(internal val context: Context) {
        internal var source = MediaRecorder.AudioSource.VOICE_COMMUNICATION
        internal var captureRate = 48_000
        internal var playbackRate = 48_000
        internal var stereoIn = false
        internal var stereoOut = false
        internal var hardwareAec = true
        internal var hardwareNs = true

        fun setAudioSource(audioSource: Int) = apply { source = audioSource }
        fun setInputSampleRate(rate: Int) = apply { captureRate = rate }
        fun setOutputSampleRate(rate: Int) = apply { playbackRate = rate }
        fun setUseStereoInput(stereo: Boolean) = apply { stereoIn = stereo }
        fun setUseStereoOutput(stereo: Boolean) = apply { stereoOut = stereo }
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { hardwareAec = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { hardwareNs = use }
    }
}
