package tech.dorravik.gstalk

import android.os.SystemClock
import android.util.Base64
import org.json.JSONObject

class Api {
    suspend fun updateProfile(displayName: String?, username: String?): Profile {
        val body = JSONObject()
        if (displayName != null) body.put("display_name", displayName)
        // A blank username is never sent, while an empty displayName is, so only the display name
        // can be sent as empty.
        if (!username.isNullOrBlank()) body.put("username", username)
        return Profile.from(obj("PATCH", "/v1/me", body))
    }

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
        val path = "/v1/users/search?query=${enc(query.trim())}"
        val arr = arr(path) ?: return emptyList()
        // Entries that are not JSON objects are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(FriendUser::from) }
    }

    suspend fun friendRequests(): FriendRequests =
        FriendRequests.from(obj("GET", "/v1/friends/requests"))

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

    suspend fun recentNotices(): JSONObject = obj("GET", "/v1/notices?limit=30")

    // Latência: mede o tempo de resposta do endpoint /health.
    suspend fun ping(): Long {
        // elapsedRealtime is monotonic, so changes to the wall clock don't skew the measured round
        // trip.
        val start = SystemClock.elapsedRealtime()
        send("GET", "/health")
        return SystemClock.elapsedRealtime() - start
    }

    // Presença
    suspend fun heartbeat() {
        send("POST", "/v1/presence/heartbeat")
    }

    suspend fun goOffline() {
        send("POST", "/v1/presence/offline")
    }

    // Histórico / eventos
    var lastHistoryEpoch: String? = null
        private set

    suspend fun events(after: Int?): Pair<Int, List<ServerEvent>> {
        // A null after asks for events from the start, with no cursor.
        val path = if (after == null) "/v1/events" else "/v1/events?after=$after"
        val body = obj("GET", path)
        // The epoch is overwritten on every call, even when the response has no events array.
        lastHistoryEpoch = body.str("history_epoch")
        val lastId = body.int("last_id")
        // With no events array, last_id is still returned so the caller's cursor can advance.
        val arr = body.optJSONArray("events") ?: return lastId to emptyList()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ServerEvent::from) }
        return lastId to list
    }

}
