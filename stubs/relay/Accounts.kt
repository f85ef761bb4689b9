// Stands in for the app's relay server: accounts, sessions, profile, presence, friends, the event
// log, the /v1/stream long poll and the admin actions.
package relay

import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal fun RelayServer.account(id: String): Account = accounts[id] ?: throw Fail(404, "Conta não encontrada.")

internal fun RelayServer.register(r: Req): Any {
    val email = r.json.s("email").trim().lowercase()
    val username = r.json.s("username").trim().removePrefix("@")
    val password = r.json.s("password")
    if (!email.contains('@')) throw Fail(400, "E-mail inválido.")
    if (username.isBlank() || username.any { it.isWhitespace() }) throw Fail(400, "Nome de usuário inválido.")
    if (password.length < 6) throw Fail(400, "A senha precisa ter pelo menos 6 caracteres.")
    if (email in bans) throw Fail(403, "Este e-mail está banido.")
    if (accounts.values.any { it.email == email }) throw Fail(409, "Este e-mail já tem conta.")
    if (accounts.values.any { it.username.equals(username, true) }) throw Fail(409, "Este nome de usuário já está em uso.")
    val a = Account("u${++seq}", email, username)
    a.setPassword(password)
    accounts[a.id] = a
    return profile(a)
}

internal fun RelayServer.login(r: Req): Any {
    val email = r.json.s("email").trim().lowercase()
    if (email in bans) throw Fail(403, "Esta conta foi banida por um administrador.")
    val a = accounts.values.firstOrNull { it.email == email }
    if (a == null || !a.checks(r.json.s("password"))) throw Fail(401, "E-mail ou senha incorretos.")
    return newSession(a)
}

// Rotation: the old refresh token and its access token stop working.
internal fun RelayServer.refresh(r: Req): Any {
    val s = byRefresh.remove(r.json.s("refresh_token")) ?: throw Fail(401, "Sessão inválida.")
    byAccess.remove(s.access)
    return newSession(accounts[s.accountId] ?: throw Fail(401, "Conta removida."))
}

internal fun RelayServer.logout(r: Req): Any {
    byRefresh.remove(r.json.s("refresh_token"))?.let { byAccess.remove(it.access) }
    r.bearer()?.let { byAccess.remove(it) }?.let { byRefresh.remove(it.refresh) }
    return msg("Sessão encerrada.")
}

internal fun RelayServer.forgotPassword(r: Req): Any {
    if (!r.json.s("email").contains('@')) throw Fail(400, "E-mail inválido.")
    return msg("Se o e-mail tiver conta, enviaremos as instruções para trocar a senha.")
}

// Ends every other session of the account; this device keeps its own, so its requests in flight still pass.
internal fun RelayServer.changePassword(r: Req): Any {
    val a = r.me
    if (!a.checks(r.json.s("current_password"))) throw Fail(403, "Senha atual incorreta.")
    val p = r.json.s("new_password")
    if (p.length < 6) throw Fail(400, "A senha precisa ter pelo menos 6 caracteres.")
    a.setPassword(p)
    byAccess.values.filter { it.accountId == a.id && it.access != r.bearer() }.forEach { byAccess.remove(it.access); byRefresh.remove(it.refresh) }
    return msg("Senha trocada.")
}

internal fun RelayServer.updateMe(r: Req): Any {
    val a = r.me
    if (r.json.has("username")) {
        val u = r.json.s("username").trim().removePrefix("@")
        if (u.isBlank() || u.any { it.isWhitespace() }) throw Fail(400, "Nome de usuário inválido.")
        if (accounts.values.any { it !== a && it.username.equals(u, true) }) throw Fail(409, "Este nome de usuário já está em uso.")
        a.username = u
    }
    if (r.json.has("display_name")) a.displayName = r.json.s("display_name").trim().ifEmpty { null }
    notify(a.friends + a.id, "contacts")
    return profile(a)
}

internal fun RelayServer.uploadPhoto(r: Req): Any {
    val data = unb64(r.json.s("photo_base64"))
    if (data.size < 32 || data.size > 512 * 1024) throw Fail(400, "A foto precisa ter entre 32 bytes e 512 KB.")
    r.me.photo = data
    r.me.photoMime = r.json.s("mime").ifEmpty { "image/jpeg" }
    notify(r.me.friends + r.me.id, "contacts")
    return profile(r.me)
}

internal fun RelayServer.photo(id: String): Any {
    val a = account(id)
    return Bin(a.photo ?: throw Fail(404, "Sem foto."), a.photoMime)
}

internal fun RelayServer.searchUsers(r: Req): Any {
    val q = r.q("query").trim().removePrefix("@")
    if (q.isEmpty()) return JSONArray()
    return JSONArray(accounts.values.filter {
        it !== r.me && (it.username.contains(q, true) || it.displayName?.contains(q, true) == true || it.email.equals(q, true))
    }.take(20).map { profile(it) })
}

internal fun RelayServer.friendRequests(r: Req): Any = JSONObject()
    .put("incoming", JSONArray(accounts.values.filter { r.me.id in it.asked }.map { profile(it) }))
    .put("outgoing", JSONArray(r.me.asked.mapNotNull { accounts[it] }.map { profile(it) }))

private fun RelayServer.befriend(a: Account, b: Account) {
    a.asked.remove(b.id); b.asked.remove(a.id)
    a.friends.add(b.id); b.friends.add(a.id)
    notify(listOf(a.id, b.id), "contacts")
}

internal fun RelayServer.sendFriendRequest(r: Req): Any {
    val b = account(r.json.s("user_id"))
    val a = r.me
    if (b === a) throw Fail(400, "Você não pode adicionar a si mesmo.")
    if (b.id in a.friends) throw Fail(409, "Vocês já são contatos.")
    if (a.id in b.asked) { befriend(a, b); return msg("Vocês agora são contatos.") }
    if (!a.asked.add(b.id)) throw Fail(409, "Solicitação já enviada.")
    notify(listOf(a.id, b.id), "friends")
    return msg("Solicitação enviada.")
}

internal fun RelayServer.acceptFriend(r: Req, id: String): Any {
    val b = account(id)
    if (r.me.id !in b.asked) throw Fail(404, "Solicitação não encontrada.")
    befriend(r.me, b)
    return msg("Solicitação aceita.")
}

internal fun RelayServer.declineFriend(r: Req, id: String): Any {
    if (!account(id).asked.remove(r.me.id)) throw Fail(404, "Solicitação não encontrada.")
    notify(listOf(r.me.id, id), "friends")
    return msg("Solicitação recusada.")
}

internal fun RelayServer.cancelFriend(r: Req, id: String): Any {
    if (!r.me.asked.remove(id)) throw Fail(404, "Solicitação não encontrada.")
    notify(listOf(r.me.id, id), "friends")
    return msg("Solicitação cancelada.")
}

internal fun RelayServer.removeFriend(r: Req, id: String): Any {
    val b = account(id)
    if (!r.me.friends.remove(id)) throw Fail(404, "Essa pessoa não está nos seus contatos.")
    b.friends.remove(r.me.id)
    notify(listOf(r.me.id, id), "contacts")
    return msg("Contato removido.")
}

internal fun RelayServer.contacts(r: Req): Any {
    val q = r.q("query").trim()
    return JSONArray(r.me.friends.mapNotNull { accounts[it] }
        .filter { q.isEmpty() || it.username.contains(q, true) || it.displayName?.contains(q, true) == true }
        .sortedBy { it.label.lowercase() }.map { profile(it) })
}

internal fun RelayServer.heartbeat(a: Account): Any {
    a.seen = now()
    if (!a.online) {
        a.online = true
        event("server_join", a)
        notify(a.friends, "contacts")
    }
    return ok()
}

internal fun RelayServer.goOffline(a: Account) {
    leaveRoom(a)
    if (!a.online) return
    a.online = false
    event("server_leave", a)
    notify(a.friends, "contacts")
}

internal fun RelayServer.eventLog(r: Req): Any {
    val o = JSONObject().put("last_id", eventSeq).put("history_epoch", epoch)
    // Without `after` only the cursor is given, so nothing old is announced as new.
    val after = r.query["after"]?.toIntOrNull() ?: return o.put("events", JSONArray())
    return o.put("events", JSONArray(events.filter { it.optInt("id") > after }))
}

// Long poll: answers at once for a new client (after=-1, another boot), else waits up to HOLD_MS
// for a topic newer than `after` for this account.
internal fun RelayServer.stream(r: Req): Any {
    val after = r.q("after").toLongOrNull() ?: -1
    val bootOk = r.q("boot") == boot
    fun reply(topics: List<Topic>, extra: List<String> = emptyList()) = JSONObject()
        .put("v", v).put("boot", boot).put("history_epoch", epoch)
        .put("topics", JSONArray((extra + topics.map { it.name }).distinct()))
        .put("rooms", JSONArray(topics.mapNotNull { it.room }.distinct()))
    if (after < 0 || after > v) return reply(emptyList())
    if (!bootOk) return reply(emptyList(), listOf("all"))
    val deadline = now() + HOLD_MS
    while (true) {
        val news = topicLog[r.me.id].orEmpty().filter { it.v > after }
        val left = deadline - now()
        if (news.isNotEmpty() || left <= 0 || stopped) return reply(news)
        changed.await(minOf(left, 1_000L), TimeUnit.MILLISECONDS)
        sweep()
    }
}

internal fun RelayServer.recentNotices(r: Req): Any {
    val limit = r.q("limit").toIntOrNull() ?: 30
    return JSONObject().put("notices", JSONArray(notices.asReversed().take(limit)))
}

// ---- admin (an account is admin when its e-mail is in `admins`) ----

internal fun RelayServer.admin(r: Req): Account = r.me.takeIf { isAdmin(it) } ?: throw Fail(403, "Só administradores podem fazer isso.")

private fun RelayServer.target(r: Req): Account {
    val id = r.json.s("account_id")
    if (id.isNotEmpty()) return account(id)
    val email = r.json.s("email").trim().lowercase()
    return accounts.values.firstOrNull { it.email == email } ?: throw Fail(404, "Conta não encontrada.")
}

// Ends the account's sessions: its tokens then get 401 with the removed header.
private fun RelayServer.expel(a: Account, reason: String) {
    byAccess.values.filter { it.accountId == a.id }.forEach {
        byAccess.remove(it.access); byRefresh.remove(it.refresh); removed[it.access] = reason
    }
    goOffline(a)
    floors.values.filter { it.holder == a.id }.forEach { endGrant(it) }
    calls.values.filter { a.id in it.members }.toList().forEach { leaveCall(it, a.id) }
}

internal fun RelayServer.adminKick(r: Req): Any {
    val me = admin(r)
    val t = target(r)
    if (t === me) throw Fail(400, "Você não pode desconectar a si mesmo.")
    event("kicked", t)
    expel(t, "Você foi desconectado por um administrador.")
    return ok()
}

internal fun RelayServer.adminBan(r: Req): Any {
    val me = admin(r)
    val t = if (r.json.s("account_id").isNotEmpty()) target(r) else accounts.values.firstOrNull { it.email == r.json.s("email").trim().lowercase() }
    val email = t?.email ?: r.json.s("email").trim().lowercase()
    if (!email.contains('@')) throw Fail(400, "E-mail inválido.")
    if (t === me) throw Fail(400, "Você não pode banir a si mesmo.")
    bans[email] = JSONObject().put("email", email).put("label", t?.label).put("banned_by", me.label).put("banned_at", iso())
    if (t != null) {
        event("banned", t)
        expel(t, "Sua conta foi banida por um administrador.")
    }
    return ok()
}

internal fun RelayServer.adminUnban(r: Req): Any {
    admin(r)
    bans.remove(r.json.s("email").trim().lowercase()) ?: throw Fail(404, "Este e-mail não está banido.")
    return ok()
}

internal fun RelayServer.adminOnline(r: Req): Any {
    admin(r)
    return JSONArray(accounts.values.filter { it.online }.map { a ->
        val room = a.roomId?.let { rooms[it] }
        JSONObject().put("account_id", a.id).put("label", a.label).put("email", a.email)
            .put("room_id", room?.id).put("room_title", room?.title)
    })
}

// The moved account's client enters the room itself, without the password, on the `moved` event.
internal fun RelayServer.adminMove(r: Req): Any {
    admin(r)
    val t = target(r)
    val room = room(r.json.s("room_id"))
    room.unlocked.add(t.id)
    event("moved", t, room)
    return ok()
}

internal fun RelayServer.adminAnnounce(r: Req): Any {
    val me = admin(r)
    val text = r.json.s("text").trim()
    if (text.isEmpty()) throw Fail(400, "Anúncio vazio.")
    notices.add(JSONObject().put("sender_label", me.label).put("created_at", iso()).put("text", text))
    event("announcement", me, text = text)
    return ok()
}
