// Stands in for the LiveKit Android SDK's room events (io.livekit.android.events). The stand-in Room emits
// Disconnected when it disconnects, ActiveSpeakersChanged when its own capture turns loud or quiet, and the participant
// and track events of the other rooms connected to the same room; Reconnecting and Reconnected are the types the app
// matches on.
package io.livekit.android.events

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected : RoomEvent()
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
    class ActiveSpeakersChanged : RoomEvent()
    class TrackSubscribed(val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class TrackMuted : RoomEvent()
    class TrackUnmuted : RoomEvent()
}

class EventListenable<T> internal constructor(val events: SharedFlow<T>)

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}
