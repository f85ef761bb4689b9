@file:JvmName("CoreKt")

package tech.dorravik.gstalk

import org.json.JSONException

/**
 * Declares JSONException for Java callers. The audio is always sent as Ogg Opus.
 */
@Throws(JSONException::class)
suspend fun Api.createRoomRecordingSafe(roomId: String, audio: ByteArray): RoomRecording =
    createRoomRecording(roomId, "audio/ogg;codecs=opus", audio)
