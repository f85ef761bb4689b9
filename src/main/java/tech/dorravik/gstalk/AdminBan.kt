/*
 * Turns one JSON object of the ban list into an immutable record, reading snake_case keys.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/** Item da lista de banimentos (endereços de e-mail bloqueados). */
data class AdminBan(
    val email: String,
    val label: String?,
    val bannedBy: String?,
    val bannedAt: String?,
) {
    companion object {
        /**
         * A null email becomes an empty string, while the other fields stay null.
         */
        fun from(o: JSONObject) = AdminBan(
            email = o.str("email").orEmpty(),
            label = o.str("label"),
            bannedBy = o.str("banned_by"),
            bannedAt = o.str("banned_at"),
        )
    }
}
