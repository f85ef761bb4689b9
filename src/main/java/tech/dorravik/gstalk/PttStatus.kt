/*
 * Holds a push-to-talk status read from a JSON object, including the nested voice connection.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class PttStatus(
    val isMine: Boolean,
    val channelKey: String?,
    val grantId: String?,
    val queuePosition: Int,
    val voice: VoiceConnection?,
) {
    companion object {
        /**
         * Each snake_case key maps straight onto one field. "voice" is passed to
         * VoiceConnection.from exactly as optJSONObject returns it, which may be null.
         */
        fun from(o: JSONObject): PttStatus = PttStatus(
            isMine = o.bool("is_mine"),
            channelKey = o.str("channel_key"),
            grantId = o.str("grant_id"),
            queuePosition = o.int("queue_position"),
            voice = VoiceConnection.from(o.optJSONObject("voice")),
        )
    }
}
