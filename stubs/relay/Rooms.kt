// Stands in for the app's relay server: rooms (password, audio, presence), room messages and
// recordings, voice tokens, and the music queue of a room played from the constructor's catalogue.
package relay

import org.json.JSONArray
import org.json.JSONObject

internal class RoomState(val id: String, var title: String, val ownerId: String, val password: String?, var audio: JSONObject) {
    val unlocked = HashSet<String>()
    var current: Queued? = null
    val queue = ArrayList<Queued>()
    val history = ArrayList<Queued>()
    var paused = false
    var volume = 100
    var radio = false
    var revision = 1L
    var startedAt = 0L
    var playedMs = 0L
}
internal class Queued(val t: Map<String, Any?>, val by: String?)
internal class RoomMsg(val id: Int, val roomId: String, val senderId: String, val senderName: String, val text: String, val at: String)
internal class Recording(val id: Int, val roomId: String, val senderId: String, val codec: String, val data: ByteArray, val at: String)

internal fun RelayServer.room(id: String): RoomState = rooms[id] ?: throw Fail(404, "Sala não encontrada.")
internal fun RelayServer.people(room: RoomState) = accounts.values.filter { it.roomId == room.id }
internal fun RelayServer.manages(a: Account, room: RoomState) = a.id == room.ownerId || isAdmin(a)
internal fun RelayServer.mayEnter(a: Account, room: RoomState) =
    room.password == null || manages(a, room) || a.id in room.unlocked || a.roomId == room.id

internal fun RelayServer.roomJson(room: RoomState): JSONObject {
    val p = people(room)
    return JSONObject().put("id", room.id).put("title", room.title).put("owner_id", room.ownerId)
        .put("participant_count", p.size).put("participants", JSONArray(p.map { it.label }))
        .put("participant_ids", JSONArray(p.map { it.id })).put("temporary", false)
        .put("has_password", room.password != null).put("audio", room.audio)
}

// Same limits the client applies in RoomAudio.from.
private fun cleanAudio(o: JSONObject): JSONObject = JSONObject()
    .put("sample_rate", o.optInt("sample_rate", 48000).let { if (it in listOf(8000, 12000, 16000, 24000, 48000)) it else 48000 })
    .put("channels", if (o.optInt("channels", 1) == 2) 2 else 1)
    .put("application", if (o.s("application") == "music") "music" else "voip")
    .put("bitrate_kbps", o.optInt("bitrate_kbps", 128).coerceIn(6, 510))
    .put("dtx", o.optBoolean("dtx", false)).put("fec", o.optBoolean("fec", true))

internal fun RelayServer.createRoom(r: Req): Any {
    val title = r.json.s("title").trim()
    if (title.isEmpty()) throw Fail(400, "Dê um nome à sala.")
    val room = RoomState("r${++seq}", title, r.me.id, r.json.s("password").ifBlank { null },
        cleanAudio(r.json.optJSONObject("audio") ?: JSONObject()))
    rooms[room.id] = room
    notify(accounts.keys, "rooms")
    return roomJson(room)
}

internal fun RelayServer.renameRoom(r: Req, id: String): Any {
    val room = room(id)
    if (!manages(r.me, room)) throw Fail(403, "Só o dono da sala ou um administrador pode renomeá-la.")
    val title = r.json.s("title").trim()
    if (title.isEmpty()) throw Fail(400, "Dê um nome à sala.")
    val old = room.title
    room.title = title
    event("room_renamed", r.me, room, detail = old)
    notify(accounts.keys, "rooms")
    return roomJson(room)
}

internal fun RelayServer.deleteRoom(r: Req, id: String): Any {
    val room = room(id)
    if (!manages(r.me, room)) throw Fail(403, "Só o dono da sala ou um administrador pode apagá-la.")
    rooms.remove(id)
    people(room).forEach { it.roomId = null }
    event("room_deleted", r.me, room)
    notify(accounts.keys, "rooms")
    return ok()
}

internal fun RelayServer.roomAudio(r: Req, id: String): Any {
    val room = room(id)
    if (!manages(r.me, room)) throw Fail(403, "Só o dono da sala ou um administrador pode mudar o áudio.")
    room.audio = cleanAudio(r.json)
    notify(accounts.keys, "rooms")
    return room.audio
}

internal fun RelayServer.joinRoom(r: Req, id: String): Any {
    val room = room(id)
    if (room.password != null && !manages(r.me, room)) {
        if (r.json.s("password") != room.password) throw Fail(403, "Senha da sala incorreta.")
        room.unlocked.add(r.me.id)
    }
    return ok()
}

// Membership heartbeat: puts the account in this room (and out of any other).
internal fun RelayServer.roomPresence(r: Req, id: String): Any {
    val room = room(id)
    val a = r.me
    if (!mayEnter(a, room)) throw Fail(403, "Esta sala tem senha.")
    a.roomPing = now()
    if (a.roomId != room.id) {
        leaveRoom(a)
        a.roomId = room.id
        a.roomPing = now()
        event("room_join", a, room)
        notify(accounts.keys, "rooms")
    }
    return ok()
}

internal fun RelayServer.leaveRoom(a: Account) {
    val room = a.roomId?.let { rooms[it] }
    a.roomId = null
    if (room == null) return
    event("room_leave", a, room)
    notify(accounts.keys, "rooms")
}

internal fun RelayServer.voiceToken(r: Req): Any {
    val name = r.json.s("room_id")
    rooms[name]?.let { if (!mayEnter(r.me, it)) throw Fail(403, "Esta sala tem senha."); return voice(r.me, name) }
    val call = calls[name.removePrefix("call-")]?.takeIf { name.startsWith("call-") } ?: throw Fail(404, "Sala não encontrada.")
    if (call.members[r.me.id] != "joined") throw Fail(403, "Você não está nesta chamada.")
    return voice(r.me, name)
}

// ---- room messages and recordings ----

private fun RoomMsg.json() = JSONObject().put("id", id).put("room_id", roomId).put("sender_id", senderId)
    .put("sender_name", senderName).put("text", text).put("created_at", at)
private fun Recording.json() = JSONObject().put("id", id).put("room_id", roomId).put("sender_id", senderId)
    .put("codec", codec).put("created_at", at)

private fun RelayServer.readable(r: Req, id: String): RoomState =
    room(id).also { if (!mayEnter(r.me, it)) throw Fail(403, "Esta sala tem senha.") }

internal fun RelayServer.roomMessageList(r: Req, id: String): Any {
    readable(r, id)
    val after = r.q("after").toIntOrNull() ?: 0
    val list = roomMessages.filter { it.roomId == id && it.id > after }
    return JSONArray((if (after <= 0) list.takeLast(100) else list).map { it.json() })
}

internal fun RelayServer.sendRoomMessage(r: Req): Any {
    val room = room(r.json.s("room_id"))
    val text = r.json.s("text").trim()
    if (text.isEmpty()) throw Fail(400, "Mensagem vazia.")
    if (r.me.roomId != room.id) throw Fail(403, "Entre na sala para mandar mensagens.")
    val m = RoomMsg(++roomMsgSeq, room.id, r.me.id, r.me.label, text, iso())
    roomMessages.add(m)
    notify(people(room).map { it.id }, "room", room.id)
    return m.json()
}

internal fun RelayServer.recordingList(r: Req, id: String): Any {
    readable(r, id)
    val after = r.q("after").toIntOrNull() ?: 0
    val list = recordings.filter { it.roomId == id && it.id > after }
    return JSONArray((if (after <= 0) list.takeLast(100) else list).map { it.json() })
}

internal fun RelayServer.recordingContent(r: Req, id: String): Any {
    val rec = recordings.firstOrNull { it.id.toString() == id } ?: throw Fail(404, "Gravação não encontrada.")
    readable(r, rec.roomId)
    return Bin(rec.data, rec.codec)
}

internal fun RelayServer.createRecording(r: Req): Any {
    val room = room(r.json.s("room_id"))
    if (r.me.roomId != room.id) throw Fail(403, "Entre na sala para mandar gravações.")
    val data = unb64(r.json.s("audio_base64"))
    if (data.isEmpty()) throw Fail(400, "Gravação vazia.")
    val rec = Recording(++recSeq, room.id, r.me.id, r.json.s("codec").ifEmpty { "audio/ogg;codecs=opus" }, data, iso())
    recordings.add(rec)
    notify(people(room).map { it.id }, "room", room.id)
    return rec.json()
}

// ---- music ----

private fun trackJson(t: Map<String, Any?>, by: String?): JSONObject {
    val o = JSONObject().put("video_id", t["id"]?.toString()).put("title", t["title"]?.toString().orEmpty())
        .put("channel", t["artist"]?.toString()).put("duration_seconds", (t["duration"] as? Number)?.toInt() ?: 0)
    if (by != null) o.put("requested_by", JSONObject().put("username", by))
    return o
}

private fun RelayServer.controls(a: Account, room: RoomState) = a.roomId == room.id || manages(a, room)

internal fun RelayServer.musicJson(room: RoomState, a: Account): JSONObject = JSONObject()
    .put("configured", tracks.isNotEmpty()).put("revision", room.revision).put("volume", room.volume)
    .put("loading", false).put("paused", room.paused)
    .put("current", room.current?.let { trackJson(it.t, it.by) })
    .put("queue", JSONArray(room.queue.map { trackJson(it.t, it.by) }))
    .put("radio", room.radio).put("can_control", controls(a, room))
    .put("can_previous", room.history.isNotEmpty())
    .put("can_next", room.queue.isNotEmpty() || (room.radio && room.current != null))
    .put("queue_count", room.queue.size)

// The catalogue holds single tracks only, so a playlist search finds nothing.
internal fun RelayServer.searchMusic(r: Req, id: String): Any {
    room(id)
    val q = r.q("q").trim()
    if (q.isEmpty() || r.q("mode") == "playlist") return JSONArray()
    return JSONArray(tracks.filter { it["title"]?.toString()?.contains(q, true) == true }.take(20).map { trackJson(it, null) })
}

private fun playTrack(room: RoomState, next: Queued?) {
    room.current?.let { room.history.add(it); if (room.history.size > 50) room.history.removeAt(0) }
    startTrack(room, next)
}

private fun startTrack(room: RoomState, t: Queued?) {
    room.current = t
    room.paused = false
    room.startedAt = now()
    room.playedMs = 0
}

// Next track: the queue first, then (with radio on) the catalogue track after the current one.
private fun RelayServer.advance(room: RoomState) {
    val fromQueue = room.queue.removeFirstOrNull()
    val cur = room.current
    val radio = if (fromQueue == null && room.radio && cur != null && tracks.isNotEmpty())
        Queued(tracks[(tracks.indexOfFirst { it["id"] == cur.t["id"] } + 1) % tracks.size], null) else null
    playTrack(room, fromQueue ?: radio)
}

internal fun RelayServer.musicTick(room: RoomState, t: Long) {
    val cur = room.current ?: return
    val ms = ((cur.t["duration"] as? Number)?.toLong() ?: 0L) * 1000
    if (room.paused || ms <= 0 || room.playedMs + t - room.startedAt < ms) return
    advance(room)
    room.revision++
    notify(people(room).map { it.id }, "music", room.id)
}

internal fun RelayServer.changeMusic(r: Req, id: String): Any {
    val room = room(id)
    val c = r.json
    if (tracks.isEmpty()) throw Fail(400, "A música não está configurada neste servidor.")
    if (!controls(r.me, room)) throw Fail(403, "Entre na sala para controlar a música.")
    if (c.has("revision") && c.optLong("revision") != room.revision) throw Fail(409, "A música da sala mudou; tente de novo.")
    if (c.s("playlist_id").isNotEmpty()) throw Fail(404, "Playlist não encontrada.")
    fun track() = tracks.firstOrNull { it["id"]?.toString() == c.s("video_id") }?.let { Queued(it, r.me.username) }
        ?: throw Fail(404, "Faixa não encontrada.")
    when (c.s("action")) {
        "play_now" -> playTrack(room, track())
        "play_radio" -> { playTrack(room, track()); room.radio = true }
        "play_next" -> track().let { if (room.current == null) playTrack(room, it) else room.queue.add(0, it) }
        "enqueue" -> track().let { if (room.current == null) playTrack(room, it) else room.queue.add(it) }
        "pause" -> if (room.current != null && !room.paused) { room.playedMs += now() - room.startedAt; room.paused = true }
        "resume" -> if (room.paused) { room.paused = false; room.startedAt = now() }
        "previous" -> {
            val prev = room.history.removeLastOrNull() ?: throw Fail(409, "Não há faixa anterior.")
            room.current?.let { room.queue.add(0, it) }
            startTrack(room, prev)
        }
        "skip" -> advance(room)
        "stop" -> { startTrack(room, null); room.queue.clear(); room.radio = false }
        "volume" -> room.volume = c.optInt("volume", room.volume).coerceIn(0, 100)
        "radio" -> room.radio = c.optBoolean("enabled", !room.radio)
        else -> throw Fail(400, "Comando de música desconhecido.")
    }
    room.revision++
    notify(people(room).map { it.id } + r.me.id, "music", room.id)
    return musicJson(room, r.me)
}
