/*
 * Builds a room from a JSON object. Missing values get simple fallbacks, and the audio profile is
 * delegated to RoomAudio.
 */
package tech.dorravik.gstalk

import org.json.JSONObject

/**
 * Uma sala de conversa.
 */
data class Room(
    val id: String,
    val title: String,
    val ownerId: String?,
    val participantCount: Int,
    val participants: List<String>,
    val participantIds: List<String>,
    val temporary: Boolean,
    val hasPassword: Boolean,
    val audio: RoomAudio = RoomAudio(),
) {
    companion object {
        /**
         * A null id becomes empty and a null title becomes "Sala". The participants and
         * participant_ids lists are read independently of participant_count. Audio is parsed only
         * when "audio" is a JSON object; otherwise the default RoomAudio (48000 Hz, mono, voip,
         * 128 kbps) is used.
         */
        fun from(o: JSONObject): Room = Room(
            id = o.str("id").orEmpty(),
            title = o.str("title") ?: "Sala",
            ownerId = o.str("owner_id"),
            participantCount = o.int("participant_count"),
            participants = o.strList("participants"),
            participantIds = o.strList("participant_ids"),
            temporary = o.bool("temporary"),
            hasPassword = o.bool("has_password"),
            audio = o.optJSONObject("audio")?.let(RoomAudio::from) ?: RoomAudio(),
        )
    }
}
