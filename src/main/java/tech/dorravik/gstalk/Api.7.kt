package tech.dorravik.gstalk

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class Api(
    private val http: OkHttpClient,
    private val longHttp: OkHttpClient,
) {
    suspend fun pttIncoming(): PttIncoming = PttIncoming.from(obj("GET", "/v1/ptt/incoming"))

    suspend fun pttReady(targetId: String): VoiceConnection {
        val body = JSONObject().put("scope", "dm").put("target_id", targetId)
        val res = obj("POST", "/v1/ptt/ready", body)
        return VoiceConnection.from(res.optJSONObject("voice"))
            ?: throw ApiException(502, "Canal PTT indisponível.")
    }

    suspend fun pttStatus(targetId: String): PttStatus = PttStatus.from(
        obj("GET", "/v1/ptt/status?scope=dm&target_id=${enc(targetId)}"),
    )

    private fun target(email: String?, accountId: String?): JSONObject =
        if (!accountId.isNullOrBlank()) JSONObject().put("account_id", accountId)
        else JSONObject().put("email", (email ?: "").trim())

    suspend fun adminKick(email: String?, accountId: String?) { send("POST", "/v1/admin/kick", target(email, accountId)) }
    suspend fun adminBan(email: String?, accountId: String?) { send("POST", "/v1/admin/ban", target(email, accountId)) }
    suspend fun adminUnban(email: String) { send("POST", "/v1/admin/unban", JSONObject().put("email", email.trim())) }

    suspend fun adminBans(): List<AdminBan> {
        val data = arr("/v1/admin/bans") ?: return emptyList()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map(AdminBan::from)
    }

    suspend fun adminOnline(): List<AdminOnline> {
        val data = arr("/v1/admin/online") ?: return emptyList()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map(AdminOnline::from)
    }

    suspend fun adminMove(email: String?, accountId: String?, roomId: String) {
        send("POST", "/v1/admin/move", target(email, accountId).put("room_id", roomId))
    }

    suspend fun adminAnnounce(text: String) { send("POST", "/v1/admin/announce", JSONObject().put("text", text)) }

    suspend fun roomMusic(roomId: String): RoomMusic = RoomMusic.from(
        obj("GET", "/v1/rooms/${enc(roomId)}/music"),
    )

    suspend fun searchMusic(roomId: String, query: String, mode: String): List<MusicTrack> {
        val data = arr(
            "/v1/rooms/${enc(roomId)}/music/search?q=${enc(query)}&mode=${enc(mode)}",
            longHttp,
        ) ?: return emptyList()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map(MusicTrack::from)
    }

    suspend fun changeMusic(roomId: String, command: JSONObject): RoomMusic =
        RoomMusic.from(
            obj(
                "POST",
                "/v1/rooms/${enc(roomId)}/music",
                command,
                client = if (command.has("playlist_id")) longHttp else http,
            )
        )

    suspend fun clientVersion(): ClientVersion =
        ClientVersion.from(obj("GET", "/v1/client/version?platform=android"))

    /** Baixa o update para `dest`, informando o progresso em `progress(0..100)`. */
    suspend fun downloadUpdate(info: ClientVersion, dest: File, progress: (Int) -> Unit) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(info.url).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ApiException(response.code, "Falha ao baixar a atualização.")
                }
                val body = response.body ?: throw ApiException(502, "Falha ao baixar a atualização.")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    dest.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var done = 0L
                        var last = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Only report when the percentage changes; unknown sizes report at the end.
                            if (total > 0) {
                                val percent = (done * 100 / total).toInt()
                                if (percent != last) {
                                    last = percent
                                    progress(percent)
                                }
                            }
                        }
                    }
                }
                progress(100)
            }
        }
    }
}
