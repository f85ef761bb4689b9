/*
 * Handles one Room's events for Voice, and acts only while that room is still Voice's main room.
 * Participant, speaker and reconnect events rebuild the roster. Subscribed video tracks are added
 * to the video list, and unsubscribed ones are removed. The music track is unsubscribed when the
 * user prefers room music muted. Disconnect resets the main room, the mic and the effects.
 */
package tech.dorravik.gstalk

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceJoinEventCollector(
    private val voice: Voice,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        val mainRoom = voice.main ?: return
        // Compared by identity, so a superseded room's late events cannot touch the current state.
        if (mainRoom !== room) return

        when (event) {
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.ActiveSpeakersChanged -> voice.updateRoster(room)
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    val name = event.participant.name ?: event.participant.identity?.value ?: "Participante"
                    // Entries are keyed by publication sid. An existing entry with the same sid is
                    // dropped before the new one is appended, so a resubscription never leaves
                    // duplicates.
                    voice.videos.value = voice.videos.value
                        .filterNot { it.key == event.publication.sid } +
                        VideoEntry(event.publication.sid, name, track, false)
                }
                val publication = event.publication
                if (voice.prefs.roomMusicMuted &&
                    voice.isMusic(event.participant) &&
                    publication.name == Voice.MUSIC_TRACK &&
                    publication is RemoteTrackPublication
                ) {
                    // Unsubscribing stops the music audio from being received at all, rather than
                    // just silencing it.
                    publication.setSubscribed(false)
                }
            }
            is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> {
                // While effectHold is set, micOn keeps its value instead of following the local
                // mic state.
                if (!voice.effectHold) voice.micOn.value = room.localParticipant.isMicrophoneEnabled
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Removal matches the track object by identity, not by sid.
                voice.videos.value = voice.videos.value.filterNot { it.track === event.track }
            }
            is RoomEvent.Reconnecting -> voice.onReconnecting?.invoke()
            is RoomEvent.Reconnected -> {
                voice.updateRoster(room)
                voice.onReconnected?.invoke()
            }
            is RoomEvent.Disconnected -> {
                if (voice.main !== room) return
                voice.main = null
                voice.effectHold = false
                // The mixer mic is muted before the effects stop and the state is cleared.
                Effects.Mixer.muteMic = true
                Effects.stopAll()
                voice.connected.value = false
                voice.micOn.value = false
                voice.roster.value = emptyList()
                voice.onDisconnected?.invoke()
            }
            else -> Unit
        }
    }
}
