/*
 * Turns a server JSON object into an immutable Profile record and derives a readable label from
 * it.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class Profile(
    val id: String,
    val username: String,
    val displayName: String?,
    val hasPhoto: Boolean,
    val online: Boolean,
    val isAdmin: Boolean,
) {
    /** Rótulo legível (display_name se houver, senão username). */
    val label: String get() = displayName?.takeIf { it.isNotBlank() } ?: username

    companion object {
        /**
         * Where o.str yields null for id or username, that field becomes an empty string;
         * display_name stays nullable.
         */
        fun from(o: JSONObject) = Profile(
            id = o.str("id") ?: "", username = o.str("username") ?: "",
            displayName = o.str("display_name"), hasPhoto = o.bool("has_photo"),
            online = o.bool("online"), isAdmin = o.bool("is_admin"),
        )
    }
}
