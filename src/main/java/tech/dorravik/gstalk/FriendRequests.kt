package tech.dorravik.gstalk

import org.json.JSONObject

/** Solicitações de amizade pendentes: recebidas e enviadas. */
data class FriendRequests(
    val incoming: List<FriendUser> = emptyList(),
    val outgoing: List<FriendUser> = emptyList(),
) {
    companion object {
        fun from(o: JSONObject) = FriendRequests(
            incoming = o.optJSONArray("incoming").mapObjects(FriendUser::from),
            outgoing = o.optJSONArray("outgoing").mapObjects(FriendUser::from),
        )
    }
}
