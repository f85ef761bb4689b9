/*
 * Parses voice note metadata from JSON. A missing sender or receiver becomes an empty string, the
 * codec defaults to "audio/webm", and a missing creation time becomes empty.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/** Nota de voz (só metadados). */
data class VoiceNote(val id: Int, val senderId: String, val receiverId: String,
                     val codec: String, val createdAt: String) {
    companion object {
        fun from(o: JSONObject) = VoiceNote(
            id = o.int("id"),
            senderId = o.str("sender_id") ?: "",
            receiverId = o.str("receiver_id") ?: "",
            codec = o.optString("codec", "audio/webm"),
            createdAt = o.optString("created_at", ""))
    }
}
