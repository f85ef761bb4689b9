/*
 * Turns one JSON object describing a connected account into an immutable record with snake_case
 * keys.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/** Conta registrada conectada agora. */
data class AdminOnline(
    val accountId: String,
    val label: String,
    val email: String?,
    val roomId: String?,
    val roomTitle: String?,
) {
    companion object {
        /**
         * Account id and label fall back to empty strings, while the email and room fields stay
         * null.
         */
        fun from(o: JSONObject) = AdminOnline(
            accountId = o.str("account_id").orEmpty(),
            label = o.str("label").orEmpty(),
            email = o.str("email"),
            roomId = o.str("room_id"),
            roomTitle = o.str("room_title"),
        )
    }
}
