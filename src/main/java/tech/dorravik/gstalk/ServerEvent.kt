/*
 * Holds one server event and builds it from a JSON object through the companion factory, which
 * maps each snake_case key onto the matching field.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/**
 * A single event reported by the server, parsed from a JSON object.
 */
data class ServerEvent(
    val id: Int,
    val kind: String,
    val accountId: String?,
    val label: String?,
    val roomId: String?,
    val roomTitle: String?,
    val detail: String?,
    val text: String?,
) {
    companion object {
        /**
         * Kind falls back to an empty string when its key is absent, so it is never null, unlike
         * the other text fields.
         */
        fun from(o: JSONObject) = ServerEvent(
            id = o.int("id"),
            kind = o.optString("kind", ""),
            accountId = o.str("account_id"),
            label = o.str("label"),
            roomId = o.str("room_id"),
            roomTitle = o.str("room_title"),
            detail = o.str("detail"),
            text = o.str("text"),
        )
    }
}
