/*
 * Holds the server's reply to a request to speak on a channel, built from a JSON object.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/** Resultado de pedir a vez para falar num canal. */
data class PttAcquire(
    val status: String,
    val channelKey: String?,
    val grantId: String?,
    val holderName: String?,
    val voice: VoiceConnection?,
    val message: String?,
) {
    companion object {
        /**
         * A missing status becomes an empty string; optJSONObject yields null when "voice" is
         * absent or is not an object.
         */
        fun from(o: JSONObject) = PttAcquire(
            status = o.optString("status", ""),
            channelKey = o.str("channel_key"),
            grantId = o.str("grant_id"),
            holderName = o.str("holder_name"),
            voice = VoiceConnection.from(o.optJSONObject("voice")),
            message = o.str("message"),
        )
    }
}
