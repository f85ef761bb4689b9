// Stands in for the LiveKit Android SDK (io.livekit.android), whose WebRTC core is a native library that cannot load
// on a plain JVM and whose media server is not here. LiveKit.create builds a stand-in Room: it runs the app's
// JavaAudioDeviceModule customizer to learn the capture rate and channels, and hands the capture post-processor and
// the publish bitrate to the room, which feeds the processor 10 ms buffers and counts the bytes "sent".
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room {
        val audio = overrides.audioOptions
        val adm = JavaAudioDeviceModule.Builder(appContext)
        audio?.javaAudioDeviceModuleCustomizer?.invoke(adm)
        return Room(options, audio?.audioProcessorOptions?.capturePostProcessor, adm.captureRate, if (adm.stereoIn) 2 else 1)
    }
}

class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults,
)

class LiveKitOverrides(val audioOptions: AudioOptions?)

class AudioOptions(
    val audioOutputType: AudioType?,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)?,
    val audioProcessorOptions: AudioProcessorOptions?,
)

sealed class AudioType {
    class MediaAudioType : AudioType()
}
