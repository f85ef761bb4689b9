/*
 * Holds one snapshot of a direct-message conversation's state; from builds it from a JSON object
 * by key, parsing the pinned message only when that key holds an object.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class DmState(
    val typing: Boolean,
    val peerRead: Int,
    val peerDelivered: Int,
    val revision: Int,
    val pinned: Message?,
    val typingKeys: Int = 0,
) {
    companion object {
        fun from(o: JSONObject) =
            DmState(
                bool(o, "typing"),
                int(o, "peer_last_read_id"),
                int(o, "peer_last_delivered_id"),
                int(o, "revision"),
                o.optJSONObject("pinned")?.let { Message.from(it) },
                int(o, "typing_keys"),
            )
    }
}
