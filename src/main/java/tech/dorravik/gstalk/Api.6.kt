package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.IOException

class Api {
    @Volatile
    private var accessToken: String? = null

    // Separate client for bulk transfers such as file downloads.
    private val fileHttp: OkHttpClient

    suspend fun downloadFile(ctx: Context, fileId: String, dest: Uri, progress: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            var resp = try {
                fileHttp.newCall(build("GET", "/v1/files/${enc(fileId)}", null, true)).execute()
            } catch (e: IOException) {
                // Code 0 marks a transport failure, as opposed to an HTTP status.
                throw ApiException(0, "Sem conexão com o servidor.")
            }
            // On 401 the current token is read before refreshing so refreshSession gets the token
            // this request failed with. The request is retried once; if refresh fails, the 401
            // falls through and is reported below.
            if (resp.code == 401) {
                val seen = getAccessToken()
                if (refreshSession(seen)) {
                    // The first response must be closed before it is replaced, or its connection
                    // is never released.
                    resp.close()
                    resp = fileHttp.newCall(build("GET", "/v1/files/${enc(fileId)}", null, true)).execute()
                }
            }
            resp.use {
                if (!it.isSuccessful) {
                    throw ApiException(it.code, errorMessage(it.code, it.body?.string().orEmpty()))
                }
                val body = it.body ?: throw ApiException(500, "Arquivo vazio.")
                val total = body.contentLength()
                // openOutputStream may return null; the requireNotNull inside use throws before
                // anything is written.
                val out = ctx.contentResolver.openOutputStream(dest)
                out.use { stream ->
                    requireNotNull(stream) { "Não foi possível gravar o arquivo." }
                    val inp = body.byteStream()
                    val buf = ByteArray(256 * 1024)
                    var read = 0L
                    var lastPct = -1
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        stream.write(buf, 0, n)
                        read += n
                        // contentLength() is -1 when the server sends no length, so no progress is
                        // reported then; the check also keeps division by zero out.
                        if (total > 0) {
                            // The multiplication is done in Long so large files do not overflow,
                            // e.g. 1,310,720 of 2,621,440 bytes gives 50.
                            val pct = (read * 100 / total).toInt()
                            // Progress fires only when the percentage changes, so at most 101
                            // times.
                            if (pct != lastPct) {
                                progress(pct)
                                lastPct = pct
                            }
                        }
                    }
                }
            }
        }

    // ---- voice notes ---- POST /v1/voice-notes,
    // GET /v1/voice-notes/:contact_id, GET /v1/voice-notes/:id/content

    suspend fun voiceNotes(contactId: String, after: Int): List<VoiceNote> =
        arr("/v1/voice-notes/${enc(contactId)}?after=$after")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(VoiceNote::from) }
        } ?: emptyList()

    suspend fun createVoiceNote(recipientId: String, codec: String, audio: ByteArray): VoiceNote =
        VoiceNote.from(obj("POST", "/v1/voice-notes", JSONObject()
            .put("recipient_id", recipientId)
            .put("codec", codec)
            .put("audio_base64", Base64.encodeToString(audio, Base64.NO_WRAP))))

    suspend fun voiceNoteBytes(id: Int): ByteArray = bytes("/v1/voice-notes/$id/content")

    // ---- calls ----

    suspend fun calls(): List<Call> =
        arr("/v1/calls")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Call::from) } } ?: emptyList()

    // video = start the call in video. A plain call never includes the field.
    suspend fun startCall(recipientId: String, video: Boolean = false): Call =
        Call.from(obj("POST", "/v1/calls", JSONObject().put("recipient_id", recipientId).apply {
            if (video) put("video", true)
        }))

    suspend fun callAction(callId: String, action: String): Call =
        Call.from(obj("POST", "/v1/calls/${enc(callId)}/action", JSONObject().put("action", action)))

    // Invites `recipientId` into an existing call.
    suspend fun inviteToCall(callId: String, recipientId: String): Call =
        Call.from(obj("POST", "/v1/calls/${enc(callId)}/invite", JSONObject().put("recipient_id", recipientId)))

    // ---- push-to-talk floor ---- POST /v1/ptt/acquire | /renew | /release.

    suspend fun pttAcquire(scope: String, targetId: String): PttAcquire =
        PttAcquire.from(obj("POST", "/v1/ptt/acquire", JSONObject()
            .put("scope", scope).put("target_id", targetId)))

    suspend fun pttRenew(channelKey: String, grantId: String) {
        send("POST", "/v1/ptt/renew", JSONObject()
            .put("channel_key", channelKey).put("grant_id", grantId))
    }

    // grant_id is optional: it is left out when null or empty.
    suspend fun pttRelease(channelKey: String, grantId: String?) {
        send("POST", "/v1/ptt/release", JSONObject()
            .put("channel_key", channelKey).apply {
                if (!grantId.isNullOrEmpty()) put("grant_id", grantId)
            })
    }
}
