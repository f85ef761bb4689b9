/*
 * Parses one room chat message from a JSON object.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class RoomMessage(
    val id: Int,
    val roomId: String,
    val senderId: String,
    val senderName: String?,
    val text: String,
    val createdAt: String,
) {
    companion object {
        /**
         * A missing room_id or sender_id becomes an empty string, but sender_name stays nullable;
         * text and created_at fall back to empty through optString.
         */
        fun from(o: JSONObject) = RoomMessage(
            id = o.int("id"),
            roomId = o.str("room_id").orEmpty(),
            senderId = o.str("sender_id").orEmpty(),
            senderName = o.str("sender_name"),
            text = o.optString("text", ""),
            createdAt = o.optString("created_at", ""),
        )
    }
}
