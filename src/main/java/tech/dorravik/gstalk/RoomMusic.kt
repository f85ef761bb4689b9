/*
 * Parses the room's music player state from JSON, turning the current track and each queue entry
 * into MusicTrack through MusicTrack.from, alongside flags for playback state and allowed
 * controls.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class RoomMusic(
    val configured: Boolean,
    val revision: Long,
    val volume: Int,
    val loading: Boolean,
    val playbackError: String?,
    val paused: Boolean,
    val current: MusicTrack?,
    val queue: List<MusicTrack>,
    val radio: Boolean,
    val canControl: Boolean,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val queueCount: Int,
) {
    companion object {
        fun from(o: JSONObject): RoomMusic {
            // A missing queue array gives an empty list, and entries that are not objects are
            // dropped by mapNotNull, so the list size can differ from queueCount, which is read
            // separately.
            val queue = o.optJSONArray("queue")
                ?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let(MusicTrack::from)
                    }
                }
                .orEmpty()
            return RoomMusic(
                configured = o.bool("configured"),
                revision = o.long("revision"),
                volume = o.int("volume", 100),
                loading = o.bool("loading"),
                playbackError = o.str("playback_error"),
                paused = o.bool("paused"),
                current = o.optJSONObject("current")?.let(MusicTrack::from),
                queue = queue,
                radio = o.bool("radio"),
                canControl = o.bool("can_control"),
                canPrevious = o.bool("can_previous"),
                canNext = o.bool("can_next"),
                queueCount = o.int("queue_count"),
            )
        }
    }
}
