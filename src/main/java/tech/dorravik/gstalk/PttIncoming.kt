/*
 * Builds an immutable push-to-talk incoming-state record from a JSON object's fields.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class PttIncoming(
    val active: Boolean,
    val channelKey: String?,
    val fromId: String?,
    val fromName: String?,
    val voice: VoiceConnection?
) {
    companion object {
        /**
         * optJSONObject yields null when "voice" is absent, so VoiceConnection.from receives null.
         */
        fun from(o: JSONObject) = PttIncoming(
            bool(o, "active"),
            str(o, "channel_key"),
            str(o, "from_id"),
            str(o, "from_name"),
            VoiceConnection.from(o.optJSONObject("voice"))
        )
    }
}
