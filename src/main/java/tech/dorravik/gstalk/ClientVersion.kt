/*
 * Holds the client version details parsed from a JSON object, with each snake_case key read into
 * its field through the str and long helpers.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class ClientVersion(
    val latest: String?,
    val min: String?,
    val downloadPath: String?,
    val size: Long,
    val sha256: String?,
    val notes: String?,
) {
    companion object {
        fun from(o: JSONObject) = ClientVersion(
            o.str("latest_version"), o.str("min_version"), o.str("download_path"), o.long("size"), o.str("sha256"), o.str("notes"),
        )
    }
}
