/*
 * Holds one music queue entry parsed from a JSON object and builds the one-line text shown for it.
 * A non-empty playlistId makes the entry read as a playlist, and the other fields then only add
 * detail to that line. Otherwise it reads as a single track with a formatted duration.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class MusicTrack(
    val videoId: String?,
    val playlistId: String?,
    val trackCount: Int?,
    val truncated: Boolean,
    val title: String,
    val channel: String?,
    val durationSeconds: Int,
    val requestedBy: String?,
) {
    /**
     * A non-empty playlistId picks the playlist form even when videoId is also set;
     * durationSeconds and requestedBy are then left out.
     */
    val display: String
        get() = if (!playlistId.isNullOrEmpty()) {
            buildString {
                append("Playlist: ")
                append(title)
                if (!channel.isNullOrBlank()) append(" — ").append(channel)
                if (trackCount != null) {
                    append(" (")
                    if (truncated) append("prévia de ")
                    append(trackCount).append(" faixas)")
                }
            }
        } else {
            // For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, so "1:02:05"; 125
            // seconds gives "2:05" with no hour field.
            val hours = durationSeconds / 3600
            val minutes = durationSeconds % 3600 / 60
            val seconds = durationSeconds % 60
            val duration = if (hours > 0) {
                "%d:%02d:%02d".format(hours, minutes, seconds)
            } else {
                "%d:%02d".format(minutes, seconds)
            }
            buildString {
                append(title).append(" — ").append(channel.orEmpty())
                append(" (").append(duration).append(')')
                if (requestedBy != null) append(" · Pedido de ").append(requestedBy)
            }
        }

    companion object {
        /**
         * A track_count that is missing or JSON null becomes null, so the playlist line leaves out
         * its count; title falls back to an empty string.
         */
        fun from(o: JSONObject): MusicTrack = MusicTrack(
            videoId = o.str("video_id"),
            playlistId = o.str("playlist_id"),
            trackCount = if (o.isNull("track_count")) null else o.optInt("track_count"),
            truncated = o.bool("truncated"),
            title = o.optString("title", ""),
            channel = o.str("channel"),
            durationSeconds = o.int("duration_seconds"),
            requestedBy = o.optJSONObject("requested_by")?.str("username"),
        )
    }
}
