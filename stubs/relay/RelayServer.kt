// Stands in for the app's relay server (the HTTP API that tech.dorravik.gstalk.Api talks to):
// in memory, on 127.0.0.1 only, started by the tests and by the start command.
// This file: the server, its state, the router and the JSON/auth helpers.
package relay

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class RelayServer(
    val admins: Set<String> = emptySet(),
    val tracks: List<Map<String, Any?>> = emptyList(),
    val latestVersion: String = "1.2.1",
    val apk: ByteArray = ByteArray(0),
    val minVersion: String = "1.0.0",
) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port"

    // One lock for all state; `changed` wakes the /v1/stream long polls.
    internal val lock = ReentrantLock()
    internal val changed = lock.newCondition()
    @Volatile internal var stopped = false
    internal val boot = UUID.randomUUID().toString()
    internal val epoch = UUID.randomUUID().toString()

    internal val accounts = LinkedHashMap<String, Account>()
    internal val byAccess = HashMap<String, Session>()
    internal val byRefresh = HashMap<String, Session>()
    internal val removed = HashMap<String, String>()          // access token of a kicked/banned account -> reason
    internal val bans = LinkedHashMap<String, JSONObject>()    // e-mail -> AdminBan
    internal val notices = ArrayList<JSONObject>()
    internal val events = ArrayList<JSONObject>()
    internal val rooms = LinkedHashMap<String, RoomState>()
    internal val roomMessages = ArrayList<RoomMsg>()
    internal val recordings = ArrayList<Recording>()
    internal val messages = LinkedHashMap<Int, Msg>()
    internal val notes = LinkedHashMap<Int, Note>()
    internal val convs = HashMap<String, Conv>()
    internal val calls = LinkedHashMap<String, CallRec>()
    internal val floors = HashMap<String, Floor>()
    internal val topicLog = HashMap<String, ArrayList<Topic>>()
    internal var v = 0L
    internal var seq = 0                                      // ids of accounts, rooms, calls, files, grants
    internal var eventSeq = 0
    internal var msgSeq = 0
    internal var noteSeq = 0
    internal var roomMsgSeq = 0
    internal var recSeq = 0

    private class Route(val method: String, val parts: List<String>, val open: Boolean, val h: (Req, List<String>) -> Any)
    private val routes = ArrayList<Route>()
    private fun on(spec: String, open: Boolean = false, h: (Req, List<String>) -> Any) {
        val (m, p) = spec.split(" ")
        routes.add(Route(m, p.trim('/').split('/'), open, h))
    }

    init {
        on("GET /health", true) { _, _ -> JSONObject().put("status", "ok") }
        on("GET /v1/client/version", true) { _, _ -> clientVersion() }
        on("GET /v1/client/download/android/*", true) { _, a -> apkFile(a[0]) }
        on("POST /v1/accounts", true) { r, _ -> register(r) }
        on("POST /v1/auth/login", true) { r, _ -> login(r) }
        on("POST /v1/auth/refresh", true) { r, _ -> refresh(r) }
        on("POST /v1/auth/logout", true) { r, _ -> logout(r) }
        on("POST /v1/auth/forgot-password", true) { r, _ -> forgotPassword(r) }
        on("POST /v1/auth/change-password") { r, _ -> changePassword(r) }
        on("GET /v1/me") { r, _ -> profile(r.me).put("email", r.me.email) }
        on("PATCH /v1/me") { r, _ -> updateMe(r) }
        on("PUT /v1/me/photo") { r, _ -> uploadPhoto(r) }
        on("GET /v1/accounts/*/photo") { _, a -> photo(a[0]) }
        on("GET /v1/users/search") { r, _ -> searchUsers(r) }
        on("GET /v1/friends/requests") { r, _ -> friendRequests(r) }
        on("POST /v1/friends/requests") { r, _ -> sendFriendRequest(r) }
        on("POST /v1/friends/requests/*/accept") { r, a -> acceptFriend(r, a[0]) }
        on("POST /v1/friends/requests/*/decline") { r, a -> declineFriend(r, a[0]) }
        on("DELETE /v1/friends/requests/*") { r, a -> cancelFriend(r, a[0]) }
        on("DELETE /v1/friends/*") { r, a -> removeFriend(r, a[0]) }
        on("GET /v1/contacts") { r, _ -> contacts(r) }
        on("GET /v1/conversations") { r, _ -> conversations(r) }
        on("GET /v1/notices") { r, _ -> recentNotices(r) }
        on("POST /v1/presence/heartbeat") { r, _ -> heartbeat(r.me) }
        on("POST /v1/presence/offline") { r, _ -> goOffline(r.me); ok() }
        on("GET /v1/events") { r, _ -> eventLog(r) }
        on("GET /v1/stream") { r, _ -> stream(r) }
        on("GET /v1/inbox") { r, _ -> inbox(r) }
        on("GET /v1/rooms") { _, _ -> JSONArray(rooms.values.map { roomJson(it) }) }
        on("POST /v1/rooms") { r, _ -> createRoom(r) }
        on("POST /v1/rooms/leave") { r, _ -> leaveRoom(r.me); ok() }
        on("PATCH /v1/rooms/*") { r, a -> renameRoom(r, a[0]) }
        on("DELETE /v1/rooms/*") { r, a -> deleteRoom(r, a[0]) }
        on("PUT /v1/rooms/*/audio") { r, a -> roomAudio(r, a[0]) }
        on("POST /v1/rooms/*/join") { r, a -> joinRoom(r, a[0]) }
        on("POST /v1/rooms/*/presence") { r, a -> roomPresence(r, a[0]) }
        on("GET /v1/rooms/*/music") { r, a -> musicJson(room(a[0]), r.me) }
        on("GET /v1/rooms/*/music/search") { r, a -> searchMusic(r, a[0]) }
        on("POST /v1/rooms/*/music") { r, a -> changeMusic(r, a[0]) }
        on("POST /v1/voice/token") { r, _ -> voiceToken(r) }
        on("GET /v1/room-messages/*") { r, a -> roomMessageList(r, a[0]) }
        on("POST /v1/room-messages") { r, _ -> sendRoomMessage(r) }
        on("GET /v1/room-recordings/*") { r, a -> recordingList(r, a[0]) }
        on("GET /v1/room-recordings/*/content") { r, a -> recordingContent(r, a[0]) }
        on("POST /v1/room-recordings") { r, _ -> createRecording(r) }
        on("GET /v1/messages/*") { r, a -> messageList(r, a[0]) }
        on("POST /v1/messages") { r, _ -> sendMessage(r) }
        on("PATCH /v1/messages/*") { r, a -> editMessage(r, a[0]) }
        on("DELETE /v1/messages/*") { r, a -> deleteMessage(r, a[0]) }
        on("POST /v1/messages/forward") { r, _ -> forwardMessage(r) }
        on("GET /v1/messages/*/search") { r, a -> searchMessages(r, a[0]) }
        on("POST /v1/conversations/*/read") { r, a -> markRead(r, a[0]) }
        on("POST /v1/conversations/*/typing") { r, a -> typing(r, a[0]) }
        on("POST /v1/conversations/*/pin") { r, a -> pin(r, a[0]) }
        on("GET /v1/conversations/*/state") { r, a -> dmState(r, a[0]) }
        on("POST /v1/files") { r, _ -> uploadFile(r) }
        on("GET /v1/files/*") { r, a -> downloadFile(r, a[0]) }
        on("GET /v1/voice-notes/*") { r, a -> noteList(r, a[0]) }
        on("POST /v1/voice-notes") { r, _ -> createNote(r) }
        on("GET /v1/voice-notes/*/content") { r, a -> noteContent(r, a[0]) }
        on("GET /v1/calls") { r, _ -> JSONArray(calls.values.filter { r.me.id in it.members }.map { callJson(it, r.me.id) }) }
        on("POST /v1/calls") { r, _ -> startCall(r) }
        on("POST /v1/calls/*/action") { r, a -> callAction(r, a[0]) }
        on("POST /v1/calls/*/invite") { r, a -> inviteToCall(r, a[0]) }
        on("POST /v1/ptt/ready") { r, _ -> pttReady(r) }
        on("POST /v1/ptt/acquire") { r, _ -> pttAcquire(r) }
        on("GET /v1/ptt/status") { r, _ -> pttStatus(r) }
        on("POST /v1/ptt/renew") { r, _ -> pttRenew(r) }
        on("POST /v1/ptt/release") { r, _ -> pttRelease(r) }
        on("GET /v1/ptt/incoming") { r, _ -> pttIncoming(r) }
        on("POST /v1/admin/kick") { r, _ -> adminKick(r) }
        on("POST /v1/admin/ban") { r, _ -> adminBan(r) }
        on("POST /v1/admin/unban") { r, _ -> adminUnban(r) }
        on("GET /v1/admin/bans") { r, _ -> admin(r); JSONArray(bans.values.toList()) }
        on("GET /v1/admin/online") { r, _ -> adminOnline(r) }
        on("POST /v1/admin/move") { r, _ -> adminMove(r) }
        on("POST /v1/admin/announce") { r, _ -> adminAnnounce(r) }
    }

    fun start(port: Int = 0): RelayServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { Thread(it, "relay-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        pool = p
        return this
    }

    fun stop() {
        stopped = true
        lock.withLock { changed.signalAll() }
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawQuery.orEmpty()
            val query = raw.split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                dec(kv[0]) to dec(kv.getOrElse(1) { "" })
            }
            val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { dec(it) }
            val req = Req(ex.requestMethod.uppercase(), segs, query, ex.requestHeaders, ex.requestBody.readBytes())
            val reply = try {
                lock.withLock { sweep(); dispatch(req) }
            } catch (e: Fail) { e }
            write(ex, reply)
        } catch (e: Exception) {
            try { write(ex, Fail(500, "Erro no relay: $e")) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun dispatch(r: Req): Any {
        val path = "/" + r.segs.joinToString("/")
        // 426 for clients below minVersion, except on the routes that let them update.
        val cv = r.headers.getFirst("X-GSTalk-Client-Version")
        if (cv != null && path != "/health" && !path.startsWith("/v1/client/") && older(cv, minVersion))
            throw Fail(426, "Atualize o app para continuar.", JSONObject().put("latest_version", latestVersion))
        for (route in routes) {
            if (route.method != r.method || route.parts.size != r.segs.size) continue
            if (route.parts.indices.any { route.parts[it] != "*" && route.parts[it] != r.segs[it] }) continue
            if (!route.open) r.me = auth(r)
            return route.h(r, route.parts.indices.filter { route.parts[it] == "*" }.map { r.segs[it] })
        }
        throw Fail(404, "Não encontrado.")
    }

    private fun auth(r: Req): Account {
        val tok = r.bearer() ?: throw Fail(401, "Entre na sua conta.")
        removed[tok]?.let { throw Fail(401, it, removed = true) }
        val s = byAccess[tok] ?: throw Fail(401, "Sessão expirada.")
        if (now() > s.accessUntil) throw Fail(401, "Sessão expirada.")
        return accounts[s.accountId] ?: throw Fail(401, "Conta removida.", removed = true)
    }

    private fun write(ex: HttpExchange, reply: Any) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val data = when (reply) {
            is Fail -> {
                code = reply.code
                if (reply.removed) ex.responseHeaders.add("X-GSTalk-Removed", "true")
                (reply.extra ?: JSONObject()).put("detail", reply.detail).toString().toByteArray()
            }
            is Bin -> { type = reply.type; reply.data }
            else -> reply.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.use { it.write(data) }
    }

    // Drops what timed out: presence without heartbeat, room presence without ping, PTT grants and
    // queue places not renewed, and music tracks that have played to their end.
    internal fun sweep() {
        val t = now()
        for (a in accounts.values.toList()) {
            if (a.online && t - a.seen > ONLINE_MS) goOffline(a)
            if (a.roomId != null && t - a.roomPing > ROOM_MS) leaveRoom(a)
        }
        for (f in floors.values) {
            if (f.holder != null && (t > f.until || t - f.since > PTT_MAX_MS + 2_000)) endGrant(f)
            f.queue.removeAll { t - (f.polled[it] ?: 0) > 5_000 }
        }
        for (room in rooms.values) musicTick(room, t)
    }

    // Records `topic` for each account and wakes the long polls.
    internal fun notify(ids: Collection<String>, topic: String, room: String? = null) {
        v++
        for (id in ids.toSet()) {
            val log = topicLog.getOrPut(id) { ArrayList() }
            log.add(Topic(v, topic, room))
            if (log.size > 300) log.subList(0, log.size - 300).clear()
        }
        changed.signalAll()
    }

    internal fun event(kind: String, a: Account?, room: RoomState? = null, detail: String? = null, text: String? = null) {
        val e = JSONObject().put("id", ++eventSeq).put("kind", kind).put("created_at", iso())
        if (a != null) e.put("account_id", a.id).put("label", a.label)
        if (room != null) e.put("room_id", room.id).put("room_title", room.title)
        if (detail != null) e.put("detail", detail)
        if (text != null) e.put("text", text)
        events.add(e)
        if (events.size > 500) events.removeAt(0)
        notify(accounts.keys, "events")
    }

    internal fun isAdmin(a: Account) = admins.any { it.trim().equals(a.email, ignoreCase = true) }

    internal fun profile(a: Account): JSONObject = JSONObject()
        .put("id", a.id).put("username", a.username).put("display_name", a.displayName)
        .put("has_photo", a.photo != null).put("online", a.online).put("is_admin", isAdmin(a))

    internal fun newSession(a: Account): JSONObject {
        val s = Session(a.id, "at-" + rnd(), "rt-" + rnd(), now() + ACCESS_MS)
        byAccess[s.access] = s
        byRefresh[s.refresh] = s
        return JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("token_type", "bearer")
    }

    // LiveKit-style unsigned token naming the account, its display name and the room.
    internal fun voice(a: Account, room: String): JSONObject {
        val b64 = { s: String -> java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
        val payload = JSONObject().put("sub", a.id).put("name", a.label)
            .put("video", JSONObject().put("room", room).put("roomJoin", true)).put("exp", now() / 1000 + 6 * 3600)
        // The header names alg "none" and the third part is just a fixed Base64 text, not a
        // signature. A real LiveKit server checks an HMAC signature made with its API secret and
        // would refuse this token. Only code that decodes the payload without verifying it can use
        // the token.
        val token = b64(JSONObject().put("alg", "none").put("typ", "JWT").toString()) + "." + b64(payload.toString()) + "." + b64("relay-stand-in")
        // No route here matches /rtc, so a request to this URL gets the 404 from dispatch. The
        // stub opens no media session, unlike a LiveKit server, which answers /rtc with a
        // WebSocket signalling connection.
        return JSONObject().put("url", "ws://127.0.0.1:$port/rtc").put("token", token).put("room", room)
    }

    private fun clientVersion(): JSONObject {
        val o = JSONObject().put("latest_version", latestVersion).put("min_version", minVersion)
            .put("notes", "Versão $latestVersion disponível.")
        if (apk.isNotEmpty()) o.put("download_path", "/v1/client/download/android/gstalk-$latestVersion.apk")
            .put("size", apk.size.toLong()).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
        return o
    }

    private fun apkFile(name: String): Any =
        if (apk.isNotEmpty() && name == "gstalk-$latestVersion.apk") Bin(apk, "application/vnd.android.package-archive")
        else throw Fail(404, "Atualização não encontrada.")
}

internal const val ACCESS_MS = 60 * 60_000L
internal const val ONLINE_MS = 30_000L
internal const val ROOM_MS = 20_000L
internal const val PTT_TTL_MS = 10_000L
internal const val PTT_MAX_MS = 60_000L
internal const val HOLD_MS = 25_000L

internal class Fail(val code: Int, val detail: String, val extra: JSONObject? = null, val removed: Boolean = false) : Exception(detail)
internal class Bin(val data: ByteArray, val type: String)
internal class Topic(val v: Long, val name: String, val room: String?)

internal class Req(val method: String, val segs: List<String>, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
    lateinit var me: Account
    val json: JSONObject by lazy {
        val t = String(body, Charsets.UTF_8).trim()
        if (t.isEmpty()) JSONObject() else try { JSONObject(t) } catch (e: Exception) { throw Fail(400, "JSON inválido.") }
    }
    fun q(name: String): String = query[name].orEmpty()
    fun bearer(): String? = headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
}

internal class Session(val accountId: String, val access: String, val refresh: String, val accessUntil: Long)

internal class Account(val id: String, val email: String, var username: String) {
    var displayName: String? = null
    var photo: ByteArray? = null
    var photoMime = "image/jpeg"
    var online = false
    var seen = 0L
    var roomId: String? = null
    var roomPing = 0L
    val friends = LinkedHashSet<String>()
    val asked = LinkedHashSet<String>()   // ids this account sent a friend request to
    private var salt = rnd()
    private var hash = ""
    val label: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
    fun setPassword(p: String) { salt = rnd(); hash = hex(MessageDigest.getInstance("SHA-256").digest((salt + p).toByteArray())) }
    fun checks(p: String) = hash == hex(MessageDigest.getInstance("SHA-256").digest((salt + p).toByteArray()))
}

internal fun now() = System.currentTimeMillis()
internal fun iso(t: Long = now()): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t))
internal fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
private val random = SecureRandom()
internal fun rnd(): String = ByteArray(16).also { random.nextBytes(it) }.let(::hex)
internal fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
internal fun ok(): JSONObject = JSONObject().put("ok", true)
internal fun msg(text: String): JSONObject = JSONObject().put("message", text)
/** Text of a JSON field; missing or null reads "". */
internal fun JSONObject.s(name: String): String = if (isNull(name)) "" else optString(name, "")
internal fun older(a: String, b: String): Boolean {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val p = x.getOrElse(i) { 0 }
        val q = y.getOrElse(i) { 0 }
        if (p != q) return p < q
    }
    return false
}
internal fun unb64(s: String): ByteArray = try { java.util.Base64.getDecoder().decode(s) } catch (e: IllegalArgumentException) { throw Fail(400, "Base64 inválido.") }
