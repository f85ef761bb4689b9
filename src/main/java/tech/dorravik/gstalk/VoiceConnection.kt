package tech.dorravik.gstalk

import org.json.JSONObject

/** Credenciais de conexão de voz. */
data class VoiceConnection(
    val url: String,
    val token: String,
    /** Nome da sala, se vier na resposta. */
    val room: String?,
) {
    companion object {
        /**
         * Returns null when url or token is missing. Only room may be absent.
         */
        fun from(o: JSONObject?): VoiceConnection? {
            if (o == null) return null
            val url = o.str("url") ?: return null
            val token = o.str("token") ?: return null
            return VoiceConnection(url, token, o.str("room"))
        }
    }
}
