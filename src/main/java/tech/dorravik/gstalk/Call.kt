/*
 * Holds one call record built from a JSON object; from reads the snake_case keys, turning null ids
 * into empty strings while room stays nullable.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class Call(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val state: String,
    val room: String?,
    val memberCount: Int,
    val group: Boolean,
    val video: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject) = Call(
            id = o.str("id").orEmpty(),
            callerId = o.str("caller_id").orEmpty(),
            calleeId = o.str("callee_id").orEmpty(),
            state = o.optString("state", ""),
            room = o.str("room"),
            memberCount = o.int("member_count"),
            group = o.bool("group"),
            video = o.bool("video"),
        )
    }
}
