// Stands in for the LiveKit Android SDK's tracks and publications (io.livekit.android.room.track): plain objects
// holding the enabled/muted state, the renderers attached to a video track and the camera side; no media flows.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack internal constructor(name: String) : Track(name) {
    internal val renderers = LinkedHashSet<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) { renderers += renderer }
    fun removeRenderer(renderer: TextureViewRenderer) { renderers -= renderer }
}

enum class CameraPosition { FRONT, BACK }

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    internal var position = CameraPosition.FRONT

    fun switchCamera(position: CameraPosition) { this.position = position }
}

class LocalAudioTrack internal constructor(name: String, internal val options: LocalAudioTrackOptions) : Track(name) {
    @Volatile internal var on = true

    fun setEnabled(enabled: Boolean) { on = enabled }
}

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean,
    val echoCancellation: Boolean,
    val autoGainControl: Boolean,
    val highPassFilter: Boolean,
    val typingNoiseDetection: Boolean,
)

open class TrackPublication internal constructor(val track: Track?, internal val source: Track.Source, val sid: String, val name: String) {
    @Volatile internal var mutedNow = false

    // As in the SDK, muting a local publication disables its track.
    fun setMuted(muted: Boolean) {
        mutedNow = muted
        (track as? LocalAudioTrack)?.setEnabled(!muted)
    }
}

class RemoteTrackPublication internal constructor(track: Track?, source: Track.Source, sid: String, name: String) :
    TrackPublication(track, source, sid, name) {
    @Volatile internal var wanted = true

    fun setSubscribed(subscribed: Boolean) { wanted = subscribed }
}
