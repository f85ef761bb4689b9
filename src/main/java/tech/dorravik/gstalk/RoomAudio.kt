/*
 * Holds a room's audio encoding settings. These are read from JSON by from, written back by toJson
 * and summarised in Portuguese by describe. The constructor checks nothing, while from keeps the
 * rate in RATES, channels at 1 or 2 and bitrate within 6..510.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/**
 * Perfil de áudio de uma sala.
 */
data class RoomAudio(
    val sampleRate: Int = 48000,
    val channels: Int = 1,
    val application: String = "voip",
    val bitrateKbps: Int = 128,
    val dtx: Boolean = false,
    val fec: Boolean = true,
) {
    /**
     * Any application other than "music" counts as voice.
     */
    val music: Boolean get() = application == "music"

    /**
     * The application is rebuilt from music, so any non-music value is written as "voip".
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sample_rate", sampleRate)
        .put("channels", channels)
        .put("application", if (music) "music" else "voip")
        .put("bitrate_kbps", bitrateKbps)
        .put("dtx", dtx)
        .put("fec", fec)

    fun describe(): String {
        val tipo = if (music) "Música" else "Voz"
        // This is integer division, so 48000 gives 48 and 12000 gives 12.
        val kHz = sampleRate / 1000
        val canal = if (channels == 2) "estéreo" else "mono"
        val fecTxt = if (fec) "ligada" else "desligada"
        val dtxTxt = if (dtx) "ligada" else "desligada"
        return "$tipo, $kHz kHz, $canal, $bitrateKbps kbps, correção de erros $fecTxt, transmissão descontínua $dtxTxt"
    }

    companion object {
        val RATES = listOf(8000, 12000, 16000, 24000, 48000)
        val BITRATES = listOf(6, 8, 12, 16, 24, 32, 48, 64, 96, 128, 160, 192, 256, 320, 384, 448, 510)

        /** Valores fora do suportado caem nos padrões ou são limitados ao intervalo válido. */
        fun from(o: JSONObject): RoomAudio {
            // A rate outside RATES, such as 44100, becomes 48000 rather than the nearest listed
            // rate.
            val rate = o.optInt("sample_rate", 48000).let { if (it in RATES) it else 48000 }
            val canais = if (o.optInt("channels", 1) == 2) 2 else 1
            val app = if (o.optString("application") == "music") "music" else "voip"
            // The bitrate is clamped, not snapped to BITRATES, so 700 becomes 510 and 100 stays
            // 100.
            val brate = o.optInt("bitrate_kbps", 128).coerceIn(6, 510)
            return RoomAudio(rate, canais, app, brate, o.optBoolean("dtx", false), o.optBoolean("fec", true))
        }
    }
}
