/*
 * Uploads Ogg Opus audio as a room recording with a fixed MIME type.
 */
package tech.dorravik.gstalk

import org.json.JSONException

@Throws(JSONException::class)
suspend fun Api.createOpusRoomRecording(roomId: String, audio: ByteArray): RoomRecording =
    createRoomRecording(roomId, "audio/ogg;codecs=opus", audio)
