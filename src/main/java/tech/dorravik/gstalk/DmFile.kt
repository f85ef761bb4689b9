/*
 * Holds one file's metadata and parses it from JSON, where a missing id becomes empty, name
 * "arquivo" and mime empty.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

data class DmFile(
    val id: String, val name: String, val mime: String, val size: Long, val available: Boolean
) {
    companion object {
        fun from(o: JSONObject) = DmFile(
            o.str("id") ?: "", o.optString("name", "arquivo"), o.optString("mime", ""),
            o.long("size"), o.bool("available")
        )
    }
}
