package tech.dorravik.gstalk

import android.util.Base64
import okhttp3.OkHttpClient
import org.json.JSONObject

class Api(private val streamHttp: OkHttpClient) {

    suspend fun stream(after: Long, boot: String?): JSONObject? {
        val base = "/v1/stream?after=$after"
        // The boot parameter is omitted when null or empty and URL-encoded otherwise. Only this
        // call passes streamHttp; the other calls use the default client.
        return obj("GET", if (boot.isNullOrEmpty()) base else "$base&boot=${enc(boot)}", null, streamHttp)
    }

    suspend fun inbox(afterMessage: Int, afterNote: Int): JSONObject? =
        obj("GET", "/v1/inbox?after_message=$afterMessage&after_note=$afterNote")

    // ---- Rooms ----
    suspend fun rooms(): List<Room> = (arr("/v1/rooms") ?: return emptyList()).let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Room::from) }
    }

    suspend fun createRoom(title: String, password: String?, audio: RoomAudio? = null): Room =
        Room.from(obj("POST", "/v1/rooms", JSONObject().put("title", title).apply {
            // A blank password is not sent, so the room is created without one.
            if (!password.isNullOrBlank()) put("password", password)
            if (audio != null) put("audio", audio.toJson())
        }))

    suspend fun changeRoomAudio(roomId: String, audio: RoomAudio): RoomAudio =
        RoomAudio.from(obj("PUT", "/v1/rooms/${enc(roomId)}/audio", audio.toJson()))

    /** Joins a room with the given password. */
    suspend fun joinRoomWithPassword(roomId: String, password: String?) {
        // JSONObject.put with a null value removes the key, so a null password sends an empty
        // body.
        send("POST", "/v1/rooms/${enc(roomId)}/join", JSONObject().put("password", password))
    }

    suspend fun renameRoom(roomId: String, title: String) {
        send("PATCH", "/v1/rooms/${enc(roomId)}", JSONObject().put("title", title))
    }

    suspend fun deleteRoom(roomId: String) {
        send("DELETE", "/v1/rooms/${enc(roomId)}")
    }

    suspend fun pingRoomPresence(roomId: String) {
        send("POST", "/v1/rooms/${enc(roomId)}/presence")
    }

    suspend fun leaveRoomPresence() {
        send("POST", "/v1/rooms/leave")
    }

    suspend fun voiceToken(roomId: String): VoiceConnection =
        VoiceConnection.from(obj("POST", "/v1/voice/token", JSONObject().put("room_id", roomId)))
            ?: throw ApiException(500, "Servidor de voz sem resposta.")

    suspend fun roomMessages(roomId: String, after: Int): List<RoomMessage> =
        (arr("/v1/room-messages/${enc(roomId)}?after=$after") ?: return emptyList()).let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(RoomMessage::from) }
        }

    suspend fun sendRoomMessage(roomId: String, text: String): RoomMessage =
        RoomMessage.from(obj("POST", "/v1/room-messages",
            JSONObject().put("room_id", roomId).put("text", text)))

    suspend fun roomRecordings(roomId: String, after: Int): List<RoomRecording> =
        (arr("/v1/room-recordings/${enc(roomId)}?after=$after") ?: return emptyList()).let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(RoomRecording::from) }
        }

    suspend fun roomRecordingBytes(id: Int): ByteArray? =
        bytes("/v1/room-recordings/$id/content")

    suspend fun createRoomRecording(
        roomId: String,
        codec: String,
        audio: ByteArray,
    ): RoomRecording = RoomRecording.from(obj("POST", "/v1/room-recordings",
        JSONObject()
            .put("room_id", roomId)
            .put("codec", codec)
            .put("audio_base64", Base64.encodeToString(audio, Base64.NO_WRAP))))

    // ---- Contacts ----
    suspend fun contacts(query: String? = null): List<Profile> {
        // The query is trimmed, and a blank query sends no parameter.
        val q = if (!query.isNullOrBlank()) "?query=${enc(query.trim())}" else ""
        return (arr("/v1/contacts$q") ?: return emptyList()).let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Profile::from) }
        }
    }

}
