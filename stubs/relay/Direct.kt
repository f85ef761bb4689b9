// Stands in for the app's relay server: direct messages, files, voice notes, conversation state and
// inbox, calls (each member sees its own view) and push-to-talk between two contacts.
package relay

import org.json.JSONArray
import org.json.JSONObject

internal class FileRec(val id: String, val name: String, val mime: String, val size: Long, var data: ByteArray?)
internal class Msg(val id: Int, val from: String, val to: String, var text: String, val at: String) {
    var edited = false
    var deleted = false
    val hiddenFor = HashSet<String>()
    var replyTo: Int? = null
    var replyPreview: String? = null
    var forwardedFrom: String? = null
    var file: FileRec? = null
    fun peer(me: String) = if (me == from) to else from
}
internal class Note(val id: Int, val from: String, val to: String, val codec: String, val data: ByteArray, val at: String)
/** State of the conversation between two accounts; the maps are keyed by account id. */
internal class Conv {
    var revision = 0
    var pinned: Int? = null
    val read = HashMap<String, Int>()
    val delivered = HashMap<String, Int>()
    val typingKeys = HashMap<String, Int>()
    val typingUntil = HashMap<String, Long>()
}
internal class CallRec(val id: String, val caller: String, val callee: String, val video: Boolean) {
    val members = LinkedHashMap<String, String>()   // account id -> "ringing" | "joined"
    var group = false
}
internal class Floor(val key: String, val a: String, val b: String) {
    var holder: String? = null
    var grant: String? = null
    var since = 0L
    var until = 0L
    val queue = ArrayList<String>()
    val polled = HashMap<String, Long>()
    val room get() = "ptt-dm-$a-$b"
}

internal fun RelayServer.conv(a: String, b: String): Conv = convs.getOrPut(if (a < b) "$a|$b" else "$b|$a") { Conv() }

private fun RelayServer.contact(me: Account, id: String): Account {
    val b = account(id)
    if (id !in me.friends) throw Fail(403, "Essa pessoa não está nos seus contatos.")
    return b
}

private fun RelayServer.between(me: String, peer: String) =
    messages.values.filter { ((it.from == me && it.to == peer) || (it.from == peer && it.to == me)) && me !in it.hiddenFor }

private fun RelayServer.message(me: Account, id: String): Msg =
    messages[id.toIntOrNull() ?: -1]?.takeIf { (it.from == me.id || it.to == me.id) && me.id !in it.hiddenFor }
        ?: throw Fail(404, "Mensagem não encontrada.")

internal fun RelayServer.msgJson(m: Msg, viewer: String): JSONObject {
    val o = JSONObject().put("id", m.id).put("sender_id", m.from).put("receiver_id", m.to)
        .put("text", if (m.deleted) "" else m.text).put("created_at", m.at).put("edited", m.edited).put("deleted", m.deleted)
    m.replyTo?.let { o.put("reply_to_id", it).put("reply_preview", m.replyPreview) }
    m.forwardedFrom?.let { o.put("forwarded_from", it) }
    m.file?.takeIf { !m.deleted }?.let {
        o.put("file", JSONObject().put("id", it.id).put("name", it.name).put("mime", it.mime).put("size", it.size).put("available", it.data != null))
    }
    if (viewer == m.from) {
        val c = conv(m.from, m.to)
        o.put("status", when {
            (c.read[m.to] ?: 0) >= m.id -> "read"
            (c.delivered[m.to] ?: 0) >= m.id -> "delivered"
            else -> "sent"
        })
    }
    return o
}

private fun noteJson(n: Note) = JSONObject().put("id", n.id).put("sender_id", n.from).put("receiver_id", n.to)
    .put("codec", n.codec).put("created_at", n.at)

// What `me` has received from `peer` counts as delivered; the sender hears of it by the `typing` topic.
private fun RelayServer.delivered(me: String, peer: String) {
    val top = messages.values.filter { it.from == peer && it.to == me }.maxOfOrNull { it.id } ?: return
    val c = conv(me, peer)
    if ((c.delivered[me] ?: 0) >= top) return
    c.delivered[me] = top
    notify(listOf(peer), "typing")
}

private fun RelayServer.newMessage(me: Account, to: Account, text: String, replyTo: Int?): Msg {
    val m = Msg(++msgSeq, me.id, to.id, text, iso())
    if (replyTo != null) {
        val orig = messages[replyTo]?.takeIf { it.peer(me.id) == to.id && it.peer(to.id) == me.id && !it.deleted }
            ?: throw Fail(404, "Mensagem respondida não encontrada.")
        m.replyTo = replyTo
        m.replyPreview = orig.text.ifEmpty { orig.file?.name.orEmpty() }.take(100)
    }
    messages[m.id] = m
    changedConv(me.id, to.id)
    return m
}

private fun RelayServer.changedConv(a: String, b: String) {
    conv(a, b).revision++
    notify(listOf(a, b), "dm")
}

internal fun RelayServer.messageList(r: Req, peer: String): Any {
    account(peer)
    delivered(r.me.id, peer)
    return JSONArray(between(r.me.id, peer).map { msgJson(it, r.me.id) })
}

internal fun RelayServer.sendMessage(r: Req): Any {
    val to = contact(r.me, r.json.s("recipient_id"))
    val text = r.json.s("text").trim()
    if (text.isEmpty()) throw Fail(400, "Mensagem vazia.")
    val replyTo = if (r.json.isNull("reply_to_id")) null else r.json.optInt("reply_to_id")
    return msgJson(newMessage(r.me, to, text, replyTo), r.me.id)
}

internal fun RelayServer.editMessage(r: Req, id: String): Any {
    val m = message(r.me, id)
    if (m.from != r.me.id) throw Fail(403, "Só quem enviou pode editar.")
    if (m.deleted || m.file != null) throw Fail(409, "Esta mensagem não pode ser editada.")
    val text = r.json.s("text").trim()
    if (text.isEmpty()) throw Fail(400, "Mensagem vazia.")
    m.text = text
    m.edited = true
    changedConv(m.from, m.to)
    return msgJson(m, r.me.id)
}

internal fun RelayServer.deleteMessage(r: Req, id: String): Any {
    val m = message(r.me, id)
    if (r.q("for_all") == "true") {
        if (m.from != r.me.id) throw Fail(403, "Só quem enviou pode apagar para todos.")
        m.deleted = true
        m.file?.data = null
        conv(m.from, m.to).let { if (it.pinned == m.id) it.pinned = null }
        changedConv(m.from, m.to)
    } else {
        m.hiddenFor.add(r.me.id)
        notify(listOf(r.me.id), "dm")
    }
    return ok()
}

internal fun RelayServer.forwardMessage(r: Req): Any {
    val orig = message(r.me, r.json.optInt("message_id", -1).toString())
    if (orig.deleted) throw Fail(404, "Mensagem não encontrada.")
    val to = contact(r.me, r.json.s("recipient_id"))
    val m = Msg(++msgSeq, r.me.id, to.id, orig.text, iso())
    m.forwardedFrom = accounts[orig.from]?.label ?: "?"
    m.file = orig.file?.let { f -> f.data?.let { FileRec("f${++seq}", f.name, f.mime, it.size.toLong(), it) } }
    messages[m.id] = m
    changedConv(r.me.id, to.id)
    return msgJson(m, r.me.id)
}

internal fun RelayServer.searchMessages(r: Req, peer: String): Any {
    account(peer)
    val q = r.q("q").trim()
    if (q.isEmpty()) return JSONArray()
    return JSONArray(between(r.me.id, peer).filter { !it.deleted && (it.text.contains(q, true) || it.file?.name?.contains(q, true) == true) }
        .map { msgJson(it, r.me.id) })
}

internal fun RelayServer.markRead(r: Req, peer: String): Any {
    account(peer)
    val c = conv(r.me.id, peer)
    val top = messages.values.filter { it.from == peer && it.to == r.me.id }.maxOfOrNull { it.id } ?: 0
    val last = minOf(r.json.optInt("last_id", 0), top)
    if (last > (c.read[r.me.id] ?: 0)) {
        c.read[r.me.id] = last
        if ((c.delivered[r.me.id] ?: 0) < last) c.delivered[r.me.id] = last
        notify(listOf(peer), "typing")
    }
    return ok()
}

internal fun RelayServer.typing(r: Req, peer: String): Any {
    account(peer)
    val c = conv(r.me.id, peer)
    c.typingKeys[r.me.id] = (c.typingKeys[r.me.id] ?: 0) + r.json.optInt("keys", 0).coerceIn(0, 200)
    c.typingUntil[r.me.id] = now() + 6_000
    notify(listOf(peer), "typing")
    return ok()
}

internal fun RelayServer.pin(r: Req, peer: String): Any {
    account(peer)
    val c = conv(r.me.id, peer)
    c.pinned = if (r.json.isNull("message_id")) null
        else message(r.me, r.json.optInt("message_id").toString()).takeIf { it.peer(r.me.id) == peer && !it.deleted }?.id
            ?: throw Fail(404, "Mensagem não encontrada.")
    notify(listOf(r.me.id, peer), "typing")
    return ok()
}

internal fun RelayServer.dmState(r: Req, peer: String): Any {
    account(peer)
    val c = conv(r.me.id, peer)
    val o = JSONObject().put("typing", (c.typingUntil[peer] ?: 0) > now()).put("typing_keys", c.typingKeys[peer] ?: 0)
        .put("peer_last_read_id", c.read[peer] ?: 0).put("peer_last_delivered_id", c.delivered[peer] ?: 0)
        .put("revision", c.revision)
    c.pinned?.let { messages[it] }?.takeIf { r.me.id !in it.hiddenFor && !it.deleted }?.let { o.put("pinned", msgJson(it, r.me.id)) }
    return o
}

internal fun RelayServer.conversations(r: Req): Any {
    val me = r.me.id
    val rows = messages.values.filter { (it.from == me || it.to == me) && me !in it.hiddenFor }.groupBy { it.peer(me) }
        .map { (peer, list) ->
            val last = list.maxByOrNull { it.id }!!
            val read = conv(me, peer).read[me] ?: 0
            JSONObject().put("peer_id", peer)
                .put("unread", list.count { it.from == peer && it.id > read && !it.deleted })
                .put("last_id", last.id).put("last_at", last.at)
                .put("last_text", when { last.deleted -> "Mensagem apagada."; last.file != null -> "Arquivo ${last.file!!.name}"; else -> last.text })
        }
    return JSONArray(rows.sortedByDescending { it.optInt("last_id") })
}

// Messages and voice notes received by me after the cursors; a negative cursor only sets the baseline.
internal fun RelayServer.inbox(r: Req): Any {
    val me = r.me.id
    val afterMsg = r.q("after_message").toIntOrNull() ?: -1
    val afterNote = r.q("after_note").toIntOrNull() ?: -1
    val got = messages.values.filter { it.to == me && me !in it.hiddenFor && !it.deleted }
    val gotNotes = notes.values.filter { it.to == me }
    got.map { it.from }.distinct().forEach { delivered(me, it) }
    return JSONObject()
        .put("last_message_id", got.maxOfOrNull { it.id } ?: 0).put("last_note_id", gotNotes.maxOfOrNull { it.id } ?: 0)
        .put("messages", JSONArray(if (afterMsg < 0) emptyList<JSONObject>() else got.filter { it.id > afterMsg }.map { msgJson(it, me) }))
        .put("notes", JSONArray(if (afterNote < 0) emptyList<JSONObject>() else gotNotes.filter { it.id > afterNote }.map { noteJson(it) }))
}

// ---- files: the recipient's download deletes the file from the relay ----

internal fun RelayServer.uploadFile(r: Req): Any {
    val to = contact(r.me, r.q("recipient_id"))
    if (r.body.isEmpty()) throw Fail(400, "Arquivo vazio.")
    if (r.body.size > 300L * 1024 * 1024) throw Fail(413, "Arquivo grande demais (máximo 300 MB).")
    val mime = r.headers.getFirst("Content-Type")?.ifBlank { null } ?: "application/octet-stream"
    val name = r.q("name").trim().ifEmpty { "arquivo" }
    val m = newMessage(r.me, to, "", r.q("reply_to_id").toIntOrNull())
    m.file = FileRec("f${++seq}", name, mime, r.body.size.toLong(), r.body)
    return msgJson(m, r.me.id)
}

internal fun RelayServer.downloadFile(r: Req, id: String): Any {
    val m = messages.values.firstOrNull { it.file?.id == id && (it.from == r.me.id || it.to == r.me.id) }
        ?: throw Fail(404, "Arquivo não encontrado.")
    val f = m.file!!
    val data = f.data ?: throw Fail(410, "O arquivo já foi baixado e apagado do servidor.")
    if (r.me.id == m.to) {
        f.data = null
        changedConv(m.from, m.to)
    }
    return Bin(data, f.mime)
}

// ---- voice notes ----

internal fun RelayServer.createNote(r: Req): Any {
    val to = contact(r.me, r.json.s("recipient_id"))
    val data = unb64(r.json.s("audio_base64"))
    if (data.isEmpty()) throw Fail(400, "Mensagem de voz vazia.")
    if (data.size > 16 * 1024 * 1024) throw Fail(413, "Mensagem de voz grande demais.")
    val n = Note(++noteSeq, r.me.id, to.id, r.json.s("codec").ifEmpty { "audio/ogg;codecs=opus" }, data, iso())
    notes[n.id] = n
    changedConv(r.me.id, to.id)
    return noteJson(n)
}

internal fun RelayServer.noteList(r: Req, peer: String): Any {
    account(peer)
    val after = r.q("after").toIntOrNull() ?: 0
    val me = r.me.id
    return JSONArray(notes.values.filter { it.id > after && ((it.from == me && it.to == peer) || (it.from == peer && it.to == me)) }.map { noteJson(it) })
}

internal fun RelayServer.noteContent(r: Req, id: String): Any {
    val n = notes[id.toIntOrNull() ?: -1]?.takeIf { it.from == r.me.id || it.to == r.me.id } ?: throw Fail(404, "Mensagem de voz não encontrada.")
    return Bin(n.data, n.codec)
}

// ---- calls ----

// The viewer's own view: ringing while invited (callee_id = the viewer), accepted once two are in.
internal fun callJson(c: CallRec, viewer: String, gone: String = "ended"): JSONObject {
    val mine = c.members[viewer]
    val joined = c.members.count { it.value == "joined" }
    return JSONObject().put("id", c.id).put("caller_id", c.caller)
        .put("callee_id", if (mine == "ringing") viewer else c.callee)
        .put("state", when { mine == null -> gone; mine == "ringing" || joined < 2 -> "ringing"; else -> "accepted" })
        .put("room", "call-${c.id}").put("member_count", joined).put("group", c.group).put("video", c.video)
}

internal fun RelayServer.startCall(r: Req): Any {
    val to = contact(r.me, r.json.s("recipient_id"))
    val c = CallRec("c${++seq}", r.me.id, to.id, r.json.optBoolean("video", false))
    c.members[r.me.id] = "joined"
    c.members[to.id] = "ringing"
    calls[c.id] = c
    notify(c.members.keys, "calls")
    return callJson(c, r.me.id)
}

// Takes the account out of the call; the call ends when fewer than two could still talk.
internal fun RelayServer.leaveCall(c: CallRec, id: String) {
    val was = c.members.keys.toList()
    c.members.remove(id)
    val joined = c.members.count { it.value == "joined" }
    if (joined == 0 || (joined == 1 && c.members.size == 1)) {
        calls.remove(c.id)
        c.members.clear()
    }
    notify(was, "calls")
}

internal fun RelayServer.callAction(r: Req, id: String): Any {
    val c = calls[id]?.takeIf { r.me.id in it.members } ?: throw Fail(404, "Chamada não encontrada.")
    when (val action = r.json.s("action")) {
        "accept" -> { c.members[r.me.id] = "joined"; notify(c.members.keys, "calls") }
        "decline", "end" -> { leaveCall(c, r.me.id); return callJson(c, r.me.id, if (action == "decline") "declined" else "ended") }
        else -> throw Fail(400, "Ação de chamada desconhecida.")
    }
    return callJson(c, r.me.id)
}

internal fun RelayServer.inviteToCall(r: Req, id: String): Any {
    val c = calls[id]?.takeIf { it.members[r.me.id] == "joined" } ?: throw Fail(404, "Chamada não encontrada.")
    val to = contact(r.me, r.json.s("recipient_id"))
    if (to.id in c.members) throw Fail(409, "Essa pessoa já está na chamada.")
    c.members[to.id] = "ringing"
    c.group = true
    notify(c.members.keys, "calls")
    return callJson(c, r.me.id)
}

// ---- push-to-talk: one floor per pair of contacts ----

private fun RelayServer.floor(me: Account, scope: String, target: String): Floor {
    if (scope != "dm") throw Fail(400, "Canal PTT desconhecido.")
    contact(me, target)
    val (a, b) = listOf(me.id, target).sorted()
    return floors.getOrPut("dm:$a:$b") { Floor("dm:$a:$b", a, b) }
}

private fun Floor.other(id: String) = if (id == a) b else a

private fun RelayServer.grant(f: Floor, me: Account) {
    f.holder = me.id
    f.grant = "g${++seq}"
    f.since = now()
    f.until = f.since + PTT_TTL_MS
    f.queue.remove(me.id)
    notify(listOf(f.other(me.id)), "ptt")
}

internal fun RelayServer.endGrant(f: Floor) {
    f.holder = null
    f.grant = null
    notify(listOf(f.a, f.b), "ptt")
}

internal fun RelayServer.pttReady(r: Req): Any {
    val f = floor(r.me, r.json.s("scope"), r.json.s("target_id"))
    return JSONObject().put("channel_key", f.key).put("voice", voice(r.me, f.room))
}

internal fun RelayServer.pttAcquire(r: Req): Any {
    val f = floor(r.me, r.json.s("scope"), r.json.s("target_id"))
    val o = JSONObject().put("channel_key", f.key)
    if (f.holder == r.me.id || (f.holder == null && (f.queue.isEmpty() || f.queue[0] == r.me.id))) {
        if (f.holder != r.me.id) grant(f, r.me)
        return o.put("status", "granted").put("grant_id", f.grant).put("holder_name", r.me.label).put("voice", voice(r.me, f.room))
    }
    if (r.me.id !in f.queue) f.queue.add(r.me.id)
    f.polled[r.me.id] = now()
    val holder = f.holder?.let { accounts[it]?.label } ?: "Seu contato"
    return o.put("status", "queued").put("holder_name", holder)
        .put("message", "$holder está falando. Continue segurando o botão; você fala em seguida.")
}

internal fun RelayServer.pttStatus(r: Req): Any {
    val f = floor(r.me, r.q("scope"), r.q("target_id"))
    f.polled[r.me.id] = now()
    if (f.holder == null && f.queue.firstOrNull() == r.me.id) grant(f, r.me)
    val o = JSONObject().put("channel_key", f.key).put("is_mine", f.holder == r.me.id)
        .put("queue_position", f.queue.indexOf(r.me.id) + 1)
    if (f.holder == r.me.id) o.put("grant_id", f.grant).put("voice", voice(r.me, f.room))
    return o
}

internal fun RelayServer.pttRenew(r: Req): Any {
    val f = floors[r.json.s("channel_key")] ?: throw Fail(404, "Canal PTT não encontrado.")
    if (f.holder != r.me.id || f.grant != r.json.s("grant_id")) throw Fail(409, "A vez de falar expirou.")
    if (now() - f.since > PTT_MAX_MS) { endGrant(f); throw Fail(409, "Limite de 60 segundos atingido.") }
    f.until = now() + PTT_TTL_MS
    return ok()
}

internal fun RelayServer.pttRelease(r: Req): Any {
    val f = floors[r.json.s("channel_key")] ?: throw Fail(404, "Canal PTT não encontrado.")
    val g = r.json.s("grant_id")
    if (f.holder == r.me.id && (g.isEmpty() || g == f.grant)) endGrant(f)
    if (f.queue.remove(r.me.id)) f.polled.remove(r.me.id)
    return ok()
}

internal fun RelayServer.pttIncoming(r: Req): Any {
    val f = floors.values.firstOrNull { (it.a == r.me.id || it.b == r.me.id) && it.holder != null && it.holder != r.me.id }
        ?: return JSONObject().put("active", false)
    return JSONObject().put("active", true).put("channel_key", f.key).put("from_id", f.holder)
        .put("from_name", accounts[f.holder!!]?.label).put("voice", voice(r.me, f.room))
}
