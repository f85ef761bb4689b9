/*
 * Parses one stored room recording from a JSON object.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class RoomRecording(
    val id: Int,
    val roomId: String,
    val senderId: String,
    val codec: String,
    val createdAt: String,
) {
    companion object {
        /**
         * The codec falls back to "audio/webm" when absent, and a missing room_id or sender_id
         * becomes an empty string.
         */
        fun from(o: JSONObject) = RoomRecording(
            id = o.int("id"),
            roomId = o.str("room_id").orEmpty(),
            senderId = o.str("sender_id").orEmpty(),
            codec = o.optString("codec", "audio/webm"),
            createdAt = o.optString("created_at", ""),
        )
    }
}
