// Stands in for the LiveKit Android SDK's Room (io.livekit.android.room). There is no media server: connect checks
// the url (ws:// or wss:// with a host, else it throws as the SDK does on a malformed url) and takes the local
// identity and name from the token's payload; disconnect unpublishes, sets DISCONNECTED and emits Disconnected;
// publisher stats report the bytes the local microphone has "sent". No remote participants ever join.
package io.livekit.android.room

import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import org.json.JSONObject

class Room internal constructor(options: RoomOptions, processor: AudioProcessorInterface?, captureRate: Int, captureChannels: Int) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }

    @Volatile var state = State.DISCONNECTED
        private set
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(flow)
    internal val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val localParticipant = LocalParticipant(this, options.audioTrackCaptureDefaults,
        options.audioTrackPublishDefaults.audioBitrate, processor, captureRate, captureChannels)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()

    internal fun emit(event: RoomEvent) { flow.tryEmit(event) }

    suspend fun connect(url: String, token: String) {
        val uri = URI.create(url)
        require((uri.scheme == "ws" || uri.scheme == "wss") && !uri.host.isNullOrEmpty()) { "Invalid LiveKit url: $url" }
        state = State.CONNECTING
        try {
            // Token: base64url(header).base64url(payload).signature; sub is the identity.
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
            localParticipant.identity = Participant.Identity(payload.getString("sub"))
            localParticipant.name = payload.optString("name", null)
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw IllegalArgumentException("Invalid LiveKit token", e)
        }
        state = State.CONNECTED
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        localParticipant.unpublishAll()
        state = State.DISCONNECTED
        emit(RoomEvent.Disconnected())
    }

    fun release() {
        disconnect()
        work.cancel()
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) { renderer.initialized = true }

    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) { callback.onStatsDelivered(localParticipant.stats()) }
}
