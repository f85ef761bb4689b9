// Stands in for the LiveKit Android SDK's audio pieces (io.livekit.android.audio, and AudioSwitch's AudioDevice):
// the capture processor interface the stand-in Room calls with 10 ms buffers, and an audio switch handler that
// lists four devices and keeps the selection (nothing is routed: there is no audio hardware here).
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun getName(): String
    fun isEnabled(): Boolean
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface?)

sealed class AudioDevice(val name: String) {
    class BluetoothHeadset : AudioDevice("Bluetooth")
    class WiredHeadset : AudioDevice("Wired Headset")
    class Earpiece : AudioDevice("Earpiece")
    class Speakerphone : AudioDevice("Speakerphone")
}

class AudioSwitchHandler internal constructor() {
    // In priority order: with no explicit choice the first one is used.
    val availableAudioDevices: List<AudioDevice> =
        listOf(AudioDevice.BluetoothHeadset(), AudioDevice.WiredHeadset(), AudioDevice.Earpiece(), AudioDevice.Speakerphone())
    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set
    internal var forceRouting = false
    private val listeners = ArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()

    fun setForceHandleAudioRouting(force: Boolean) { forceRouting = force }

    fun selectDevice(device: AudioDevice?) {
        val chosen = device ?: availableAudioDevices.first()
        if (chosen === selectedAudioDevice) return
        selectedAudioDevice = chosen
        listeners.toList().forEach { it(availableAudioDevices, chosen) }
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) { listeners += listener }
}
