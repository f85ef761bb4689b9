/*
 * Clears Voice's push-to-talk state when its current PTT room disconnects. It mutes first, then
 * nulls the room, name and local track and resets both flags. Other events, and disconnects from
 * rooms no longer current, change nothing.
 */
package tech.dorravik.gstalk

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector

internal class VoicePttJoinEventCollector(
    private val voice: Voice,
    private val room: Room,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        if (event is RoomEvent.Disconnected && voice.ptt === room) {
            voice.mutePttNow()
            voice.ptt = null
            voice.pttRoomName = null
            voice.pttCanPublish = false
            voice.pttMicWanted = false
            voice.pttLocalTrack = null
        }
    }
}
