/*
 * Provides the app's short sound cues by name. Construction loads every entry of the resource
 * table into one SoundPool and records each sample id under its name. play looks up that id and
 * plays it at the volume from prefs. typingClicks schedules a burst of the typing sound on the
 * main thread. Loading runs in the background, so a play issued right after construction can fail
 * until its sample is ready.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper

/**
 * Earcons: short sounds (typing clicks, mic open, notifications...).
 * Bundled raw resources played through a SoundPool at the volume set in
 * the earcon preferences.
 */
open class Sounds(context: Context, private val prefs: Prefs) {

    /**
     * At most six sounds play at once, and the media usage attribute means the media volume stream
     * governs them.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()

    private val ids = HashMap<String, Int>()

    init {
        for ((name, res) in resources) {
            // load returns the sample id at once while decoding continues, so pool.play can return
            // 0 until the sample is ready.
            ids[name] = pool.load(context, res, 1)
        }
    }

    /**
     * A preference of 75 gives 0.75, 150 is clamped to 1.0, and a negative value gives 0.
     */
    private fun volume(): Float =
        (prefs.earconVolume / 100f).coerceIn(0f, 1f)

    open fun play(name: String): Boolean {
        // Returns false without playing when earcons are disabled or the volume is zero, so
        // callers can tell nothing sounded.
        if (!prefs.earconsEnabled || prefs.earconVolume <= 0) return false
        val id = ids[name] ?: return false
        val v = volume()
        // Both channels get the same volume, at priority 1, loop 0 (play once) and rate 1f (normal
        // speed); SoundPool returns 0 when it could not start a stream.
        return pool.play(id, v, v, 1, 0, 1f) != 0
    }

    fun typingClicks(count: Int) {
        val handler = Handler(Looper.getMainLooper())
        // A negative count gives no clicks, and a count of 20 is capped at 12 clicks, spaced from
        // 0 to 990 ms.
        val total = count.coerceIn(0, 12)
        for (i in 0 until total) {
            // Each click goes through play, so the enabled and volume preferences are checked when
            // it fires, not when it is scheduled.
            handler.postDelayed({ play("typing") }, i * 90L)
        }
    }

    companion object {
        /**
         * These keys are the only names play accepts; any other name makes it return false.
         */
        internal val resources = mapOf(
            "typing" to R.raw.typing_click,
            "micOpen" to R.raw.mic_open,
            "micClose" to R.raw.mic_close,
            "pttStart" to R.raw.ptt_start,
            "pttStop" to R.raw.ptt_stop,
            "pttBusy" to R.raw.ptt_busy,
            "roomJoin" to R.raw.room_join,
            "roomLeave" to R.raw.room_leave,
            "treeNav" to R.raw.tree_nav,
            "error" to R.raw.error_sound,
            "ring" to R.raw.ring,
            "ringback" to R.raw.ringback,
            "callConnected" to R.raw.call_connected,
            "callEnded" to R.raw.call_ended,
            "callMissed" to R.raw.call_missed,
            "newMsg" to R.raw.new_msg,
            "msgSent" to R.raw.msg_sent,
            "privateMsg" to R.raw.private_msg,
            "announcement" to R.raw.announcement,
            "userJoin" to R.raw.user_join,
            "userLeave" to R.raw.user_leave,
            "connectionLost" to R.raw.connection_lost,
            "connectionRestored" to R.raw.connection_restored,
            "callNoAnswer" to R.raw.call_no_answer,
            "pttIncoming" to R.raw.ptt_incoming,
            "recordStart" to R.raw.record_start,
            "pttOver" to R.raw.ptt_over,
            "dmOpen" to R.raw.dm_open,
            "serverJoin" to R.raw.server_join,
            "serverLeave" to R.raw.server_leave,
            "voiceSend" to R.raw.voice_send,
            "voiceDiscard" to R.raw.voice_discard
        )
    }
}
