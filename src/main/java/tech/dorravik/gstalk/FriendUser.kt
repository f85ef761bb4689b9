package tech.dorravik.gstalk

import org.json.JSONObject

/** Conta numa solicitação de amizade ou na busca de usuários. */
data class FriendUser(val id: String, val label: String) {
    companion object {
        /** O rótulo é o display_name se houver, senão o username (como em Profile). */
        fun from(o: JSONObject) = FriendUser(
            id = o.str("id").orEmpty(),
            label = o.str("display_name")?.takeIf { it.isNotBlank() } ?: o.str("username").orEmpty(),
        )
    }
}
