// Stands in for the LiveKit Android SDK's participants (io.livekit.android.room.participant). The local participant
// publishes stand-in tracks; while its microphone is on, a background coroutine captures 10 ms buffers of silence
// (there is no microphone here), passes them through the room's audio processor (so effects mixed in reach it),
// counts the time as bytes sent at the publish bitrate, and reports the participant speaking while the processed
// audio is loud.
package io.livekit.android.room.participant

import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsReport

data class AudioTrackPublishDefaults(val audioBitrate: Int, val dtx: Boolean, val red: Boolean)

open class Participant internal constructor() {
    data class Identity(val value: String)

    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set
    @Volatile var isSpeaking = false
        internal set
    internal val publications = ConcurrentHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications
    val isMicrophoneEnabled: Boolean get() = getTrackPublication(Track.Source.MICROPHONE)?.mutedNow == false

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.values.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor() : Participant()

class LocalParticipant internal constructor(
    private val room: Room,
    private val captureOptions: LocalAudioTrackOptions,
    private val bitrate: Int,
    private val processor: AudioProcessorInterface?,
    private val rate: Int,
    private val channels: Int,
) : Participant() {
    private var defaultAudio: LocalAudioTrack? = null
    private var camera: LocalVideoTrack? = null
    private var published = 0
    private var capture: Job? = null
    @Volatile private var sentNanos = 0L

    fun getOrCreateDefaultAudioTrack(): LocalAudioTrack =
        defaultAudio ?: LocalAudioTrack("microphone", captureOptions).also { defaultAudio = it }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setTrackEnabled(Track.Source.CAMERA, enabled)

    // The first enable publishes the track, later calls mute or unmute the microphone's publication, and a camera
    // turned off is unpublished (its track kept for the next enable); the other rooms connected to the same room
    // are told. Nothing can be published on a room that is not connected.
    private fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val publication = getTrackPublication(source)
        if (publication != null && source == Track.Source.CAMERA && !enabled) {
            publications.remove(publication.sid)
            room.others().forEach { it.unpublished(this, publication.sid) }
            return true
        }
        if (publication != null) {
            publication.setMuted(!enabled)
            room.others().forEach { it.muted(this, publication.sid, !enabled) }
            return true
        }
        if (!enabled) return true
        if (room.state != Room.State.CONNECTED) return false
        val track = if (source == Track.Source.MICROPHONE) getOrCreateDefaultAudioTrack().also { it.setEnabled(true) }
            else camera ?: LocalVideoTrack("camera").also { camera = it }
        val sid = "TR_${identity?.value}_${++published}"
        val created = TrackPublication(track, source, sid, track.name)
        publications[sid] = created
        room.others().forEach { it.published(this, created) }
        if (source == Track.Source.MICROPHONE && capture == null) capture = captureLoop()
        return true
    }

    private fun captureLoop() = room.work.launch {
        val frames = rate / 100
        val buffer = ByteBuffer.allocateDirect(frames * channels * 4).order(ByteOrder.nativeOrder())
        processor?.initializeAudioProcessing(rate, channels)
        var last = System.nanoTime()
        while (true) {
            delay(10)
            val now = System.nanoTime()
            var loud = false
            if (isMicrophoneEnabled) {
                sentNanos += now - last
                for (i in 0 until frames * channels) buffer.putFloat(i * 4, 0f)
                buffer.clear()
                if (processor?.isEnabled() == true) processor.processAudio(1, frames, buffer)
                val samples = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
                var sum = 0.0
                for (i in 0 until frames) sum += samples.get(i).let { it * it }
                // Samples are on the 16-bit scale; about -40 dBFS counts as speaking.
                loud = sqrt(sum / frames) > 330
            }
            last = now
            if (loud != isSpeaking) { isSpeaking = loud; room.emit(RoomEvent.ActiveSpeakersChanged()) }
        }
    }

    // Called on disconnect: the SDK unpublishes every local track.
    internal fun unpublishAll() {
        capture?.cancel(); capture = null
        publications.clear()
        isSpeaking = false
    }

    internal fun stats(): RTCStatsReport {
        val now = System.currentTimeMillis() * 1000.0
        val bytes = (sentNanos / 1e9 * bitrate / 8).toLong()
        val audio = RTCStats(now, "outbound-rtp", mapOf("kind" to "audio", "bytesSent" to bytes))
        return RTCStatsReport(now, mapOf("OT01A" to audio))
    }
}
