// Stands in for the LiveKit Android SDK's Room (io.livekit.android.room). There is no media server: connect checks
// the url (ws:// or wss:// with a host, else it throws as the SDK does on a malformed url) and takes the local
// identity, name and room from the token's payload; disconnect unpublishes, sets DISCONNECTED and emits Disconnected;
// publisher stats report the bytes the local microphone has "sent". Rooms of this process connected to the same url
// and room see each other, as through a media server: each lists the others in remoteParticipants and gets
// ParticipantConnected/ParticipantDisconnected as they come and go, and each of their publications as
// TrackSubscribed, its removal as TrackUnsubscribed and its mute as TrackMuted/TrackUnmuted.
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
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.TrackPublication
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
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
    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    private var key: String? = null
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
            key = url + "#" + payload.optJSONObject("video")?.optString("room")
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw IllegalArgumentException("Invalid LiveKit token", e)
        }
        state = State.CONNECTED
        synchronized(rooms) {
            val others = rooms.getOrPut(key!!) { mutableListOf() }
            others.forEach { it.joined(localParticipant, true); joined(it.localParticipant, false) }
            others += this
        }
    }

    // The other rooms connected to the same url and room.
    internal fun others(): List<Room> = synchronized(rooms) { rooms[key].orEmpty().filter { it !== this } }

    private fun joined(p: LocalParticipant, announce: Boolean) {
        remotes[p.identity!!] = RemoteParticipant().also { it.identity = p.identity; it.name = p.name }
        if (announce) emit(RoomEvent.ParticipantConnected())
        p.publications.values.forEach { published(p, it) }
    }

    internal fun published(p: LocalParticipant, local: TrackPublication) {
        val remote = remotes[p.identity!!] ?: return
        val publication = RemoteTrackPublication(local.track, local.source, local.sid, local.name).also { it.mutedNow = local.mutedNow }
        remote.publications[local.sid] = publication
        emit(RoomEvent.TrackSubscribed(local.track!!, publication, remote))
    }

    internal fun unpublished(p: LocalParticipant, sid: String) {
        val publication = remotes[p.identity!!]?.publications?.remove(sid) ?: return
        emit(RoomEvent.TrackUnsubscribed(publication.track!!))
    }

    internal fun muted(p: LocalParticipant, sid: String, muted: Boolean) {
        remotes[p.identity!!]?.publications?.get(sid)?.mutedNow = muted
        emit(if (muted) RoomEvent.TrackMuted() else RoomEvent.TrackUnmuted())
    }

    private fun left(p: LocalParticipant) {
        remotes[p.identity!!]?.publications?.keys?.forEach { unpublished(p, it) }
        remotes.remove(p.identity!!)
        emit(RoomEvent.ParticipantDisconnected())
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        synchronized(rooms) { others().forEach { it.left(localParticipant) }; rooms[key]?.remove(this) }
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

    private companion object {
        // The connected rooms of this process, by url and room name.
        val rooms = HashMap<String, MutableList<Room>>()
    }
}
