/*
 * Holds one direct message and builds it from a JSON object in from. There, missing text or
 * created_at becomes an empty string, null sender or receiver ids become empty strings, and file
 * stays null unless "file" holds an object.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class Message(
    val id: Int,
    val senderId: String,
    val receiverId: String,
    val text: String,
    val createdAt: String,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val replyToId: Int? = null,
    val replyPreview: String? = null,
    val forwardedFrom: String? = null,
    val file: DmFile? = null,
    val status: String? = null,
) {
    companion object {
        /**
         * isNull is true for a missing key as well as a JSON null, so both give a null replyToId
         * instead of optInt's 0.
         */
        fun from(o: JSONObject) = Message(
            id = o.int("id"),
            senderId = o.str("sender_id").orEmpty(),
            receiverId = o.str("receiver_id").orEmpty(),
            text = o.optString("text", ""),
            createdAt = o.optString("created_at", ""),
            edited = o.bool("edited"),
            deleted = o.bool("deleted"),
            replyToId = if (o.isNull("reply_to_id")) null else o.optInt("reply_to_id"),
            replyPreview = o.str("reply_preview"),
            forwardedFrom = o.str("forwarded_from"),
            file = o.optJSONObject("file")?.let { DmFile.from(it) },
            status = o.str("status"),
        )
    }
}
