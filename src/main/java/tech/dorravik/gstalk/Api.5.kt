package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class Api(private val base: String, private val fileHttp: OkHttpClient) {
    @Volatile private var accessToken: String? = null

    suspend fun messages(contactId: String): List<Message> =
        arr("/v1/messages/${enc(contactId)}")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } } ?: emptyList()
    suspend fun messageUpdates(contactId: String, after: Int): List<Message> =
        arr("/v1/messages/${enc(contactId)}/updates?after=$after")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } } ?: emptyList()
    suspend fun sendMessage(recipientId: String, text: String, replyTo: Int? = null): Message =
        Message.from(obj("POST", "/v1/messages", JSONObject().put("recipient_id", recipientId).put("text", text).apply { if (replyTo != null) put("reply_to_id", replyTo) }))
    suspend fun editMessage(id: Int, text: String): Message =
        Message.from(obj("PATCH", "/v1/messages/$id", JSONObject().put("text", text)))
    suspend fun deleteMessage(id: Int, forAll: Boolean) { send("DELETE", "/v1/messages/$id?for_all=$forAll") }
    suspend fun forwardMessage(id: Int, recipientId: String): Message =
        Message.from(obj("POST", "/v1/messages/forward", JSONObject().put("message_id", id).put("recipient_id", recipientId)))
    suspend fun markRead(peerId: String, lastId: Int) {
        send("POST", "/v1/conversations/${enc(peerId)}/read", JSONObject().put("last_id", lastId))
    }
    suspend fun typing(peerId: String, keys: Int = 0) {
        // The count is clamped to 0..200, so 350 is sent as 200 and -5 as 0.
        send("POST", "/v1/conversations/${enc(peerId)}/typing", JSONObject().put("keys", keys.coerceIn(0, 200)))
    }
    suspend fun pin(peerId: String, messageId: Int?) {
        // JSONObject.NULL keeps the key with a null value, because putting a Kotlin null would
        // drop the key.
        send("POST", "/v1/conversations/${enc(peerId)}/pin", JSONObject().put("message_id", messageId ?: JSONObject.NULL))
    }
    suspend fun dmState(peerId: String): DmState =
        DmState.from(obj("GET", "/v1/conversations/${enc(peerId)}/state"))
    suspend fun conversations(): JSONArray? = arr("/v1/conversations")
    suspend fun searchMessages(peerId: String, q: String): List<Message> =
        arr("/v1/messages/${enc(peerId)}/search?q=${enc(q)}")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } } ?: emptyList()
    /** Upload de arquivo — em IO, fora do caminho da UI. */
    suspend fun uploadFile(ctx: Context, recipientId: String, uri: Uri, name: String, size: Long, mime: String, replyTo: Int?, progress: (Int) -> Unit): Message = withContext(Dispatchers.IO) {
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            override fun contentLength() = size
            // The stream is opened on every write, so the retry after a 401 sends the file again
            // from its first byte.
            override fun writeTo(sink: BufferedSink) {
                val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
                input.use { stream ->
                    val buffer = ByteArray(8192)
                    var sent = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        sent += read
                        // progresso em porcentagem do tamanho informado
                        if (size > 0) progress((sent * 100 / size).toInt())
                    }
                }
            }
        }
        val path = "/v1/files?recipient_id=${enc(recipientId)}&name=${enc(name)}${if (replyTo != null) "&reply_to_id=$replyTo" else ""}"
        fun call(): Response {
            val req = Request.Builder().url(base + path)
                .header("X-GSTalk-Client-Version", "1.2.1").header("X-GSTalk-Platform", "android")
            accessToken?.let { req.header("Authorization", "Bearer $it") }
            return fileHttp.newCall(req.post(body).build()).execute()
        }
        // Only the first attempt turns an IOException into code 0; the retry's exception
        // propagates as is.
        var resp = try { call() } catch (_: IOException) { throw ApiException(0, "Sem conexão com o servidor.") }
        if (resp.code == 401) {
            val tok = accessToken
            // Retries at most once, and only when refreshSession returns true; the 401 response is
            // closed before the second call.
            if (refreshSession(tok)) { resp.close(); resp = call() }
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(r.code, text))
            Message.from(JSONObject(text))
        }
    }

}
