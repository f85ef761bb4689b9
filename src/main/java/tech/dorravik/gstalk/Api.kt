/*
 * Wraps the relay's REST endpoints in suspend functions. Each one builds an OkHttp request, runs
 * it on the IO dispatcher and parses the JSON reply by hand with org.json. Most endpoints go
 * through obj or arr, which call send. send attaches the bearer token and turns error statuses
 * into ApiException with a readable message. On a 401 outside /v1/auth/ it asks refreshSession for
 * a new token and replays the request once. The access token is held in accessToken, and the
 * session is persisted through prefs by login, changePassword, refreshSession and logout. File
 * transfers use a client without read or write timeouts and do their own single refresh retry.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP do GS Talk (OkHttp), com parsing manual em org.json.
 * Client for the REST API, holding a single access-token slot and the stored session.
 */
class Api(
    private val prefs: Prefs,
    baseUrl: String = "https://api.relay.example",
    client: OkHttpClient? = null
) {
    private val base = baseUrl.trimEnd('/')
    /**
     * Media type for every body build creates, including the empty body it sends for POST, PUT or
     * PATCH without a payload.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Default client for send, bytes and refreshSession. The stream, long and file clients are
     * derived from it with newBuilder, so a client passed to the constructor replaces these
     * timeouts for all of them.
     */
    val http = client ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Cliente com readTimeout um pouco maior, para streams.
    private val streamHttp = http.newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    // Cliente para pedidos demorados (readTimeout longo).
    private val longHttp = http.newBuilder()
        .readTimeout(130, TimeUnit.SECONDS)
        .build()

    /** Serializes refresh attempts. */
    private val refreshLock = Mutex()

    // Sem timeout de leitura/escrita (0 = sem limite), para transferências de ficheiros.
    private val fileHttp = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .build()

    // Token de acesso da sessão, em memória.
    @Volatile
    var accessToken: String? = null

    /**
     * Checks only the in-memory token for non-null, non-empty content; it does not ask the server
     * whether the token is still accepted.
     */
    val isAuthenticated get() = !accessToken.isNullOrEmpty()

    /** Callback global: o relay exigiu update obrigatório (HTTP 426).
     *  Parâmetro = última versão informada pelo servidor (ou null, se não veio). */
    var onUpdateRequired: ((String?) -> Unit)? = null

    /** Callback global: a conta foi desativada (HTTP 401 + X-GSTalk-Removed).
     *  Parâmetro = mensagem. */
    var onAccountRemoved: ((String) -> Unit)? = null

    /** Callback global: HTTP 401 fora de /v1/auth/ sem que a sessão pudesse ser renovada. */
    var onSessionExpired: (() -> Unit)? = null


    /**
     * URLEncoder does form encoding and turns spaces into "+". Replacing them with "%20" keeps
     * path segments and query values literal, e.g. "a b" becomes "a%20b". A literal "+" in the
     * input is already "%2B", so it is untouched.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * Every request carries the client version and platform headers. The bearer header is added
     * only when auth is true and a token is present. With a null body, GET and DELETE get no body
     * and other methods get an empty JSON body, because OkHttp requires a body for POST, PUT and
     * PATCH.
     */
    fun build(method: String, path: String, body: JSONObject?, auth: Boolean): Request {
        val b = Request.Builder().url(base + path)
            .header("X-GSTalk-Client-Version", "1.2.1")
            .header("X-GSTalk-Platform", "android")
            .header("Accept", "application/json")
        // The token is read when the request is built, so a replay after refreshSession
        // automatically carries the new token.
        if (auth) accessToken?.let { b.header("Authorization", "Bearer $it") }
        val req = body?.let { it.toString().toRequestBody(json) }
            ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(json)
        return b.method(method, req).build()
    }

    /** Extrai mensagem amigável do corpo de erro ({"detail": ...}). */
    private fun errorMessage(code: Int, text: String): String {
        // Takes the server's "detail" when it is a non-blank string, or the "msg" of the first
        // element when it is an array. A non-JSON body, a missing or blank detail, or any other
        // type falls through to the status table.
        try {
            val d = JSONObject(text).opt("detail")
            when (d) {
                is String -> if (d.isNotBlank()) return d
                is JSONArray -> if (d.length() > 0) {
                    val msg = d.optJSONObject(0)?.optString("msg").orEmpty()
                    if (msg.isNotBlank()) return msg
                }
            }
        } catch (_: Exception) { /* não-JSON */ }
        // Example: a 426 whose body has no usable detail yields "Falha ao comunicar com o servidor
        // (426)."
        return when (code) {
            401 -> "Sessão expirada."
            403 -> "Você não tem permissão para isso."
            404 -> "Não encontrado."
            409 -> "Conflito: tente de novo."
            429 -> "Muitas tentativas. Aguarde um pouco."
            else -> "Falha ao comunicar com o servidor ($code)."
        }
    }

    /**
     * Returns the raw body text of a 2xx response and throws ApiException otherwise. retry
     * defaults to true and the replay passes false, so a request is resent at most once.
     */
    private suspend fun send(
        method: String, path: String, body: JSONObject? = null,
        client: OkHttpClient = http, retry: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        // The token is captured before the call so refreshSession can tell whether another
        // coroutine already replaced it while this request was in flight.
        val sentToken = accessToken
        val resp = try {
            client.newCall(build(method, path, body, auth = true)).execute()
        } catch (e: IOException) {
            // Any IOException, including timeouts, becomes code 0, which callers can tell apart
            // from real HTTP statuses.
            throw ApiException(0, "Sem conexão com o servidor.")
        }
        // The body is read in full before the status is checked, so the same text feeds
        // errorMessage and the success result; use closes the response even when an exception is
        // thrown.
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (r.code == 401) {
                // A removed account notifies the callback and fails at once, without trying a
                // refresh.
                if (r.header("X-GSTalk-Removed") != null) {
                    onAccountRemoved?.invoke(errorMessage(401, text))
                    throw ApiException(401, errorMessage(401, text))
                }
                // Auth routes are excluded so a bad password at login, or a failing refresh,
                // neither triggers another refresh nor fires onSessionExpired.
                val isAuthCall = path.startsWith("/v1/auth/")   // rota de autenticação
                if (retry && !isAuthCall) {
                    val refreshed = refreshSession(sentToken)        // renova e refaz UMA vez
                    // The replay runs inside use, so the first response is closed only after the
                    // nested call returns. A second 401 in the replay skips refresh, fires
                    // onSessionExpired and throws.
                    if (refreshed) return@withContext send(method, path, body, client, retry = false)
                }
                // Execution then reaches the isSuccessful check below, which throws
                // ApiException(401).
                if (!isAuthCall) onSessionExpired?.invoke()     // sem renovação
            }
            // 426 = update obrigatório: avisa a última versão e falha.
            if (r.code == 426) {
                // A body that cannot be parsed reports null as the latest version rather than
                // hiding the 426.
                val latest = try { JSONObject(text).str("latest_version") } catch (_: Exception) { null }
                onUpdateRequired?.invoke(latest)
                throw ApiException(426, errorMessage(426, text))
            }
            // Covers every other non-2xx status, including a 401 whose refresh failed.
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(r.code, text))
            text
        }
    }

    /**
     * A blank body, or one not starting with "{", yields an empty object, so endpoints that return
     * nothing still succeed. Malformed text that does start with "{" still throws JSONException.
     */
    private suspend fun obj(
        method: String, path: String, body: JSONObject? = null,
        client: OkHttpClient = http
    ): JSONObject {
        val t = send(method, path, body, client)
        return if (t.isBlank()) JSONObject() else if (t.trim().startsWith("{")) JSONObject(t) else JSONObject()
    }

    /**
     * Always a GET. A blank body, or one not starting with "[", yields an empty array.
     */
    private suspend fun arr(
        path: String, client: OkHttpClient = http
    ): JSONArray {
        val t = send("GET", path, client = client)
        return if (t.isBlank()) JSONArray() else if (t.trim().startsWith("[")) JSONArray(t) else JSONArray()
    }

    /**
     * Uses http directly, with no 401 refresh and no callbacks. Any non-2xx status gets the same
     * audio-unavailable message, and a missing body yields an empty array.
     */
    private suspend fun bytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        val resp = try {
            http.newCall(build("GET", path, null, auth = true)).execute()
        } catch (e: IOException) {
            throw ApiException(0, "Sem conexão com o servidor.")
        }
        resp.use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "Áudio indisponível.")
            r.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * The mutex lets concurrent 401s produce a single refresh. Example: two requests fail with
     * token A, and the first waiter refreshes to B. The second waiter then sees B differ from A
     * and returns true without contacting the server, so its replay uses B.
     */
    private suspend fun refreshSession(failedToken: String?): Boolean = refreshLock.withLock {
        if (accessToken != failedToken && !accessToken.isNullOrEmpty()) return@withLock true
        // Without a persisted refresh token (login without remember, or after logout), no refresh
        // is possible.
        val stored = prefs.refreshToken ?: return@withLock false
        val response = try {
            val body = JSONObject().put("refresh_token", stored).put("device_label", "Android")
            // auth is false so the expired bearer is not sent. The network call runs on IO while
            // the mutex is still held.
            withContext(Dispatchers.IO) { http.newCall(build("POST", "/v1/auth/refresh", body, false)).execute() }
        } catch (_: Exception) {
            return@withLock false
        }
        try {
            response.use {
                // Returning false inside use still closes the response.
                if (!it.isSuccessful) return@withLock false
                val parsed = JSONObject(it.body?.string().orEmpty())
                val token = str(parsed, "access_token") ?: return@withLock false
                accessToken = token
                // A rotated refresh token replaces the stored one; when the reply has none, the
                // old one is kept.
                prefs.saveSession(token, str(parsed, "refresh_token") ?: stored)
                true
            }
        } catch (_: Exception) {
            // Parse errors report failure instead of propagating.
            false
        }
    }

    // --- Account ---

    suspend fun register(email: String, username: String, password: String): Profile {
        val body = JSONObject().put("email", email).put("username", username).put("password", password)
        // Sent with auth true, but before login no token exists, so no Authorization header is
        // attached.
        return Profile.from(obj("POST", "/v1/accounts", body))
    }

    suspend fun login(email: String, password: String, remember: Boolean) {
        val body = JSONObject().put("email", email).put("password", password)
            .put("remember", remember).put("device_label", "Android")
        // Being under /v1/auth/, a 401 here is thrown directly with no refresh or expiry callback.
        val response = obj("POST", "/v1/auth/login", body)
        // A successful reply without an access token is reported as code 500.
        val token = str(response, "access_token") ?: throw ApiException(500, "Token de acesso ausente.")
        accessToken = token
        // A refresh token is persisted only when remember is true; without it the session cannot
        // be resumed later.
        prefs.saveSession(token, if (remember) str(response, "refresh_token") else null)
    }

    suspend fun resumeSession(): Boolean {
        // Without a refresh token there is nothing to resume, even if an access token is stored.
        if (prefs.refreshToken == null) return false
        // Reuses the stored access token; a refresh only happens when none is stored.
        accessToken = prefs.accessToken
        // Example: with a stored access token "T", refreshSession(null) sees "T" differ from null
        // and returns true without any request. With none stored, both sides are null, so a real
        // refresh is made. Failure clears only the in-memory token.
        return if (refreshSession(null)) true else {
            accessToken = null
            false
        }
    }

    suspend fun logout() {
        // Server-side revocation is best effort. Errors are swallowed so the local session is
        // always cleared afterwards.
        prefs.refreshToken?.takeIf { it.isNotBlank() }?.let { refresh ->
            try { send("POST", "/v1/auth/logout", JSONObject().put("refresh_token", refresh)) } catch (_: Exception) {}
        }
        // Cleared only after the logout call, so that request still carries the bearer.
        accessToken = null
        prefs.saveSession(null, null)
    }

    // --- Auth / password ---

    suspend fun forgotPassword(email: String): String {
        val response = obj("POST", "/v1/auth/forgot-password", JSONObject().put("email", email))
        // Falls back to a generic confirmation when the reply has no message or is not an object.
        return str(response, "message") ?: "Solicitação enviada."
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = JSONObject().put("current_password", current).put("new_password", newPassword)
        val response = obj("POST", "/v1/auth/change-password", body)
        // When the reply carries no new access token, the current session is left as it is.
        str(response, "access_token")?.let {
            accessToken = it
            // Keeps the stored refresh token when the server does not return a new one.
            prefs.saveSession(it, str(response, "refresh_token") ?: prefs.refreshToken)
        }
    }

    // --- Me ---

    suspend fun me(): Profile = Profile.from(obj("GET", "/v1/me"))

    /**
     * displayName is sent whenever it is non-null, even when empty. username is sent only with
     * non-blank content, so an empty username leaves the field out of the PATCH.
     */
    suspend fun updateProfile(displayName: String?, username: String?): Profile {
        val body = JSONObject()
        if (displayName != null) body.put("display_name", displayName)
        if (!username.isNullOrBlank()) body.put("username", username)
        return Profile.from(obj("PATCH", "/v1/me", body))
    }

    /**
     * NO_WRAP keeps the Base64 string free of line breaks. The encoded text is about a third
     * larger than the raw bytes.
     */
    suspend fun uploadPhoto(mime: String, photo: ByteArray): Profile {
        val body = JSONObject()
            .put("mime", mime)
            .put("photo_base64", Base64.encodeToString(photo, Base64.NO_WRAP))
        return Profile.from(obj("PUT", "/v1/me/photo", body))
    }

    /** Os bytes da foto pública da conta. */
    suspend fun photoBytes(accountId: String): ByteArray =
        bytes("/v1/accounts/${enc(accountId)}/photo")

    // Contatos: busca e solicitações.
    suspend fun searchUsers(query: String): List<FriendUser> {
        // The query is trimmed before encoding, so surrounding spaces never reach the server.
        val path = "/v1/users/search?query=${enc(query.trim())}"
        val arr = arr(path)
        // Array elements that are not objects are skipped rather than failing the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(FriendUser::from) }
    }

    suspend fun friendRequests(): FriendRequests =
        FriendRequests.from(obj("GET", "/v1/friends/requests"))

    /**
     * optString supplies the fallback message when the reply lacks one; a non-object reply arrives
     * here as an empty object from obj.
     */
    suspend fun sendFriendRequest(userId: String): String =
        obj("POST", "/v1/friends/requests", JSONObject().put("user_id", userId))
            .optString("message", "Solicitação enviada.")

    suspend fun acceptFriendRequest(userId: String): String =
        obj("POST", "/v1/friends/requests/${enc(userId)}/accept", JSONObject())
            .optString("message", "Solicitação aceita.")

    suspend fun declineFriendRequest(userId: String): String =
        obj("POST", "/v1/friends/requests/${enc(userId)}/decline", JSONObject())
            .optString("message", "Solicitação recusada.")

    suspend fun cancelFriendRequest(userId: String): String =
        obj("DELETE", "/v1/friends/requests/${enc(userId)}").optString("message", "Solicitação cancelada.")

    suspend fun removeFriend(userId: String): String =
        obj("DELETE", "/v1/friends/${enc(userId)}").optString("message", "Contato removido.")

    /**
     * Fetches a fixed limit of 30 notices.
     */
    suspend fun recentNotices(): JSONObject = obj("GET", "/v1/notices?limit=30")

    // Latência: mede o tempo de resposta do endpoint /health.
    suspend fun ping(): Long {
        // elapsedRealtime is monotonic, so wall-clock changes do not skew the result. The
        // measurement includes reading the body, and a failed request throws instead of returning
        // a time.
        val start = SystemClock.elapsedRealtime()
        send("GET", "/health")
        return SystemClock.elapsedRealtime() - start
    }

    // Presença
    suspend fun heartbeat() {
        // The reply is ignored; failures still surface as ApiException.
        send("POST", "/v1/presence/heartbeat")
    }

    suspend fun goOffline() {
        send("POST", "/v1/presence/offline")
    }

    // Histórico / eventos
    var lastHistoryEpoch: String? = null
        private set

    suspend fun events(after: Int?): Pair<Int, List<ServerEvent>> {
        // A null cursor fetches events from the start.
        val path = if (after == null) "/v1/events" else "/v1/events?after=$after"
        val body = obj("GET", path)
        // Overwritten on every successful events call, so it reflects only the latest response.
        lastHistoryEpoch = body.str("history_epoch")
        val lastId = body.int("last_id")
        // A reply without an events array still returns its last_id, paired with an empty list.
        val arr = body.optJSONArray("events") ?: return lastId to emptyList()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ServerEvent::from) }
        return lastId to list
    }


    /**
     * Unlike events, the cursor here is a Long.
     */
    suspend fun stream(after: Long, boot: String?): JSONObject? {
        val path = "/v1/stream?after=$after"
        // The boot parameter is omitted when null or empty and URL-encoded otherwise. Only this
        // call passes streamHttp.
        return obj("GET", if (boot.isNullOrEmpty()) path else "$path&boot=${enc(boot)}", null, streamHttp)
    }

    /**
     * Takes two independent cursors, one for messages and one for notes.
     */
    suspend fun inbox(afterMessage: Int, afterNote: Int): JSONObject? =
        obj("GET", "/v1/inbox?after_message=$afterMessage&after_note=$afterNote")

    // ---- Rooms ----
    suspend fun rooms(): List<Room> = arr("/v1/rooms").let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Room::from) }
    }

    /**
     * A blank password is left out. Audio settings are nested under "audio" only when given.
     */
    suspend fun createRoom(title: String, password: String?, audio: RoomAudio? = null): Room =
        Room.from(obj("POST", "/v1/rooms", JSONObject().put("title", title).apply {
            if (!password.isNullOrBlank()) put("password", password)
            if (audio != null) put("audio", audio.toJson())
        }))

    suspend fun changeRoomAudio(roomId: String, audio: RoomAudio): RoomAudio =
        RoomAudio.from(obj("PUT", "/v1/rooms/${enc(roomId)}/audio", audio.toJson()))

    /** Joins a room with the given password. */
    suspend fun joinRoomWithPassword(roomId: String, password: String?) {
        // org.json's put with a null value removes the key, so a null password sends an empty
        // object rather than a JSON null.
        send("POST", "/v1/rooms/${enc(roomId)}/join", JSONObject().put("password", password))
    }

    suspend fun renameRoom(roomId: String, title: String) {
        send("PATCH", "/v1/rooms/${enc(roomId)}", JSONObject().put("title", title))
    }

    suspend fun deleteRoom(roomId: String) {
        send("DELETE", "/v1/rooms/${enc(roomId)}")
    }

    suspend fun pingRoomPresence(roomId: String) {
        send("POST", "/v1/rooms/${enc(roomId)}/presence")
    }

    suspend fun leaveRoomPresence() {
        send("POST", "/v1/rooms/leave")
    }

    /**
     * A reply that VoiceConnection.from cannot turn into a connection becomes ApiException(500).
     */
    suspend fun voiceToken(roomId: String): VoiceConnection =
        VoiceConnection.from(obj("POST", "/v1/voice/token", JSONObject().put("room_id", roomId)))
            ?: throw ApiException(500, "Servidor de voz sem resposta.")

    /**
     * Only messages after the given id cursor are requested.
     */
    suspend fun roomMessages(roomId: String, after: Int): List<RoomMessage> =
        arr("/v1/room-messages/${enc(roomId)}?after=$after").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(RoomMessage::from) }
        }

    suspend fun sendRoomMessage(roomId: String, text: String): RoomMessage =
        RoomMessage.from(obj("POST", "/v1/room-messages",
            JSONObject().put("room_id", roomId).put("text", text)))

    suspend fun roomRecordings(roomId: String, after: Int): List<RoomRecording> =
        arr("/v1/room-recordings/${enc(roomId)}?after=$after").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(RoomRecording::from) }
        }

    /**
     * Goes through bytes, so failures throw with the audio-unavailable message and no token
     * refresh is attempted.
     */
    suspend fun roomRecordingBytes(id: Int): ByteArray? =
        bytes("/v1/room-recordings/$id/content")

    /**
     * The recording travels as Base64 inside JSON on the default client, so it is bound by that
     * client's write timeout.
     */
    suspend fun createRoomRecording(
        roomId: String,
        codec: String,
        audio: ByteArray,
    ): RoomRecording = RoomRecording.from(obj("POST", "/v1/room-recordings",
        JSONObject()
            .put("room_id", roomId)
            .put("codec", codec)
            .put("audio_base64", Base64.encodeToString(audio, Base64.NO_WRAP))))

    // ---- Contacts ----
    suspend fun contacts(query: String? = null): List<Profile> {
        // A null or blank query yields the unfiltered contact list.
        val q = if (!query.isNullOrBlank()) "?query=${enc(query.trim())}" else ""
        return arr("/v1/contacts$q").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Profile::from) }
        }
    }


    suspend fun messages(contactId: String): List<Message> =
        arr("/v1/messages/${enc(contactId)}").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } }
    suspend fun messageUpdates(contactId: String, after: Int): List<Message> =
        arr("/v1/messages/${enc(contactId)}/updates?after=$after").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } }
    suspend fun sendMessage(recipientId: String, text: String, replyTo: Int? = null): Message =
        Message.from(obj("POST", "/v1/messages", JSONObject().put("recipient_id", recipientId).put("text", text).apply { if (replyTo != null) put("reply_to_id", replyTo) }))
    suspend fun editMessage(id: Int, text: String): Message =
        Message.from(obj("PATCH", "/v1/messages/$id", JSONObject().put("text", text)))
    /**
     * forAll is rendered into the query as "true" or "false".
     */
    suspend fun deleteMessage(id: Int, forAll: Boolean) { send("DELETE", "/v1/messages/$id?for_all=$forAll") }
    suspend fun forwardMessage(id: Int, recipientId: String): Message =
        Message.from(obj("POST", "/v1/messages/forward", JSONObject().put("message_id", id).put("recipient_id", recipientId)))
    suspend fun markRead(peerId: String, lastId: Int) {
        send("POST", "/v1/conversations/${enc(peerId)}/read", JSONObject().put("last_id", lastId))
    }
    suspend fun typing(peerId: String, keys: Int = 0) {
        // keys is clamped to 0..200, e.g. 350 is sent as 200 and -3 as 0.
        send("POST", "/v1/conversations/${enc(peerId)}/typing", JSONObject().put("keys", keys.coerceIn(0, 200)))
    }
    suspend fun pin(peerId: String, messageId: Int?) {
        // JSONObject.NULL keeps the key present as a JSON null when unpinning, where a plain null
        // would drop the key.
        send("POST", "/v1/conversations/${enc(peerId)}/pin", JSONObject().put("message_id", messageId ?: JSONObject.NULL))
    }
    suspend fun dmState(peerId: String): DmState =
        DmState.from(obj("GET", "/v1/conversations/${enc(peerId)}/state"))
    /**
     * Returns the raw array without mapping it to model objects.
     */
    suspend fun conversations(): JSONArray? = arr("/v1/conversations")
    /**
     * Unlike searchUsers, the search text is not trimmed.
     */
    suspend fun searchMessages(peerId: String, q: String): List<Message> =
        arr("/v1/messages/${enc(peerId)}/search?q=${enc(q)}").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Message::from) } }
    /** Upload de arquivo — em IO, fora do caminho da UI. */
    suspend fun uploadFile(ctx: Context, recipientId: String, uri: Uri, name: String, size: Long, mime: String, replyTo: Int?, progress: (Int) -> Unit): Message = withContext(Dispatchers.IO) {
        // Streams straight from the content resolver, so the file is never held in memory. writeTo
        // reopens the URI each time it runs, so the replay after a refresh resends from the first
        // byte.
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                // A URI that cannot be opened throws IOException from inside writeTo, which
                // surfaces from execute.
                val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
                input.use { stream ->
                    val buffer = ByteArray(8192)
                    var sent = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        // Example: with size 20000, the first 8192-byte chunk reports
                        // 8192*100/20000 = 40. Progress is reported after every chunk, not only
                        // when the percentage changes.
                        sent += read
                        // progresso em porcentagem do tamanho informado
                        if (size > 0) progress((sent * 100 / size).toInt())
                    }
                }
            }
        }
        // reply_to_id is appended only when set. The file name and recipient are passed in the
        // query because the body carries the raw file.
        val path = "/v1/files?recipient_id=${enc(recipientId)}&name=${enc(name)}${if (replyTo != null) "&reply_to_id=$replyTo" else ""}"
        // Rebuilds the headers by hand because the body is not JSON. It reads accessToken on each
        // invocation, so the second call uses the refreshed token.
        fun call(): Response {
            val req = Request.Builder().url(base + path)
                .header("X-GSTalk-Client-Version", "1.2.1").header("X-GSTalk-Platform", "android")
            accessToken?.let { req.header("Authorization", "Bearer $it") }
            return fileHttp.newCall(req.post(body).build()).execute()
        }
        var resp = try { call() } catch (_: IOException) { throw ApiException(0, "Sem conexão com o servidor.") }
        // Unlike send, there is no removed-account, expiry or 426 handling here. A failed refresh
        // leaves the 401 to be thrown below.
        if (resp.code == 401) {
            // The first response is closed before the replay so its connection is released.
            if (refreshSession(accessToken)) { resp.close(); resp = call() }
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(r.code, text))
            // A successful reply whose body is not valid JSON throws JSONException.
            Message.from(JSONObject(text))
        }
    }


    suspend fun downloadFile(ctx: Context, fileId: String, dest: Uri, progress: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            var resp = try {
                // Uses fileHttp so a large download is not cut off by a read timeout.
                fileHttp.newCall(build("GET", "/v1/files/${enc(fileId)}", null, true)).execute()
            } catch (e: IOException) {
                throw ApiException(0, "Sem conexão com o servidor.")
            }
            if (resp.code == 401) {
                // The token is captured after the 401 arrives, not before the request.
                val seen = accessToken
                if (refreshSession(seen)) {
                    resp.close()
                    resp = fileHttp.newCall(build("GET", "/v1/files/${enc(fileId)}", null, true)).execute()
                }
            }
            resp.use {
                if (!it.isSuccessful) {
                    throw ApiException(it.code, errorMessage(it.code, it.body?.string().orEmpty()))
                }
                // A 2xx reply without a body is reported as code 500.
                val body = it.body ?: throw ApiException(500, "Arquivo vazio.")
                // contentLength is -1 when the server omits the length; in that case progress is
                // never reported.
                val total = body.contentLength()
                // openOutputStream may yield null; requireNotNull then throws
                // IllegalArgumentException inside use.
                val out = ctx.contentResolver.openOutputStream(dest)
                out.use { stream ->
                    requireNotNull(stream) { "Não foi possível gravar o arquivo." }
                    val inp = body.byteStream()
                    // The 256 KiB buffer reduces the number of read and write calls for large
                    // files.
                    val buf = ByteArray(256 * 1024)
                    var read = 0L
                    var lastPct = -1
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        stream.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            val pct = (read * 100 / total).toInt()
                            // Progress fires only when the whole percentage changes. Example: a
                            // 10485760-byte file read in 262144-byte chunks reports 2, then 5,
                            // then 7, because each division is floored.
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
        arr("/v1/voice-notes/${enc(contactId)}?after=$after").let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(VoiceNote::from) }
        }

    /**
     * The note audio is Base64-encoded without line breaks, the same as room recordings.
     */
    suspend fun createVoiceNote(recipientId: String, codec: String, audio: ByteArray): VoiceNote =
        VoiceNote.from(obj("POST", "/v1/voice-notes", JSONObject()
            .put("recipient_id", recipientId)
            .put("codec", codec)
            .put("audio_base64", Base64.encodeToString(audio, Base64.NO_WRAP))))

    suspend fun voiceNoteBytes(id: Int): ByteArray = bytes("/v1/voice-notes/$id/content")

    // ---- calls ----

    suspend fun calls(): List<Call> =
        arr("/v1/calls").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Call::from) } }

    // video = start the call in video. A plain call never includes the field.
    suspend fun startCall(recipientId: String, video: Boolean = false): Call =
        Call.from(obj("POST", "/v1/calls", JSONObject().put("recipient_id", recipientId).apply {
            // The video field is added only when true.
            if (video) put("video", true)
        }))

    /**
     * The action string is forwarded unchecked; the server decides which actions are valid.
     */
    suspend fun callAction(callId: String, action: String): Call =
        Call.from(obj("POST", "/v1/calls/${enc(callId)}/action", JSONObject().put("action", action)))

    // Invites `recipientId` into an existing call.
    suspend fun inviteToCall(callId: String, recipientId: String): Call =
        Call.from(obj("POST", "/v1/calls/${enc(callId)}/invite", JSONObject().put("recipient_id", recipientId)))

    // ---- push-to-talk floor ---- POST /v1/ptt/acquire | /renew | /release.

    suspend fun pttAcquire(scope: String, targetId: String): PttAcquire =
        PttAcquire.from(obj("POST", "/v1/ptt/acquire", JSONObject()
            .put("scope", scope).put("target_id", targetId)))

    /**
     * The reply is ignored; only failures matter to the caller.
     */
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
    /**
     * Polls pending incoming push-to-talk state.
     */
    suspend fun pttIncoming(): PttIncoming = PttIncoming.from(obj("GET", "/v1/ptt/incoming"))

    /**
     * Scope is fixed to "dm". The voice connection is read from the nested "voice" object, and its
     * absence becomes ApiException(502).
     */
    suspend fun pttReady(targetId: String): VoiceConnection {
        val body = JSONObject().put("scope", "dm").put("target_id", targetId)
        val res = obj("POST", "/v1/ptt/ready", body)
        return VoiceConnection.from(res.optJSONObject("voice"))
            ?: throw ApiException(502, "Canal PTT indisponível.")
    }

    /**
     * Scope is fixed to "dm" and the target id is URL-encoded into the query.
     */
    suspend fun pttStatus(targetId: String): PttStatus = PttStatus.from(
        obj("GET", "/v1/ptt/status?scope=dm&target_id=${enc(targetId)}"),
    )

    /**
     * A non-blank accountId takes precedence. Otherwise the trimmed email is sent, and a null
     * email becomes an empty string.
     */
    private fun target(email: String?, accountId: String?): JSONObject =
        if (!accountId.isNullOrBlank()) JSONObject().put("account_id", accountId)
        else JSONObject().put("email", (email ?: "").trim())

    suspend fun adminKick(email: String?, accountId: String?) { send("POST", "/v1/admin/kick", target(email, accountId)) }
    suspend fun adminBan(email: String?, accountId: String?) { send("POST", "/v1/admin/ban", target(email, accountId)) }
    suspend fun adminUnban(email: String) { send("POST", "/v1/admin/unban", JSONObject().put("email", email.trim())) }

    /**
     * Non-object entries are dropped before mapping.
     */
    suspend fun adminBans(): List<AdminBan> {
        val data = arr("/v1/admin/bans")
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map(AdminBan::from)
    }

    suspend fun adminOnline(): List<AdminOnline> {
        val data = arr("/v1/admin/online")
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map(AdminOnline::from)
    }

    suspend fun adminMove(email: String?, accountId: String?, roomId: String) {
        // room_id is added to the same target object that identifies the account.
        send("POST", "/v1/admin/move", target(email, accountId).put("room_id", roomId))
    }

    suspend fun adminAnnounce(text: String) { send("POST", "/v1/admin/announce", JSONObject().put("text", text)) }

    suspend fun roomMusic(roomId: String): RoomMusic = RoomMusic.from(
        obj("GET", "/v1/rooms/${enc(roomId)}/music"),
    )

    /**
     * Uses longHttp's 130-second read timeout. Query and mode are encoded but not trimmed.
     */
    suspend fun searchMusic(roomId: String, query: String, mode: String): List<MusicTrack> {
        val data = arr(
            "/v1/rooms/${enc(roomId)}/music/search?q=${enc(query)}&mode=${enc(mode)}",
            longHttp,
        )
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

    /**
     * The platform is fixed to android in the query.
     */
    suspend fun clientVersion(): ClientVersion =
        ClientVersion.from(obj("GET", "/v1/client/version?platform=android"))

}
