/*
 * Runs two independent LiveKit rooms: a main room that carries the microphone, camera video, sound
 * effects and room music, and a push-to-talk room whose microphone is switched on demand. join and
 * pttJoin each leave their previous room first, build a room from RoomAudio settings through
 * options and overrides, launch an event collector in the shared scope, connect, and then apply
 * the saved output device. In the main room, normal transmission and effects share one microphone
 * track. setMic, beginEffect and endEffect take one mutex and coordinate through effectHold and
 * Effects.Mixer.muteMic, so the track stays published while an effect plays. UI state is exposed
 * through MutableStateFlows and three callback fields.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.media.MediaRecorder

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

// LiveKit client: the main voice room (camera, effects, room music) and a separate push-to-talk room.
open class Voice(
    private val ctx: Context,
    internal val prefs: Prefs,
    private val scope: CoroutineScope,
) {
    /**
     * Current main room, or null when not joined; leave clears it before the suspending
     * disconnect, so later calls already see no room.
     */
    internal var main: Room? = null
    private var mainEvents: Job? = null
    internal var ptt: Room? = null
    private var pttEvents: Job? = null
    /**
     * Last requested PTT microphone state; setPttMic reads it again after its suspending call to
     * detect a release that happened meanwhile.
     */
    internal var pttMicWanted = false
    /**
     * Set by preparePtt; isPttReady with forPublish requires it.
     */
    internal var pttCanPublish = false
    internal var pttLocalTrack: LocalAudioTrack? = null
    internal var pttRoomName: String? = null
    private var lastUrl: String? = null
    private var lastToken: String? = null
    /**
     * True while the microphone is published only for an effect, set by beginEffect or by setMic
     * turning the mic off during an effect; endEffect clears it once the track is unpublished or
     * normal transmission owns it.
     */
    internal var effectHold = false
    /**
     * Serializes setMic, beginEffect and endEffect so their updates of effectHold, muteMic and
     * micOn cannot interleave across suspension points.
     */
    private val micChanges = Mutex()

    val connected = MutableStateFlow(false)
    val micOn = MutableStateFlow(false)
    var onReconnecting: (() -> Unit)? = null
    var onReconnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    val roster = MutableStateFlow<List<RosterEntry>>(emptyList())

    /**
     * Uses the saved bitrate clamped to 6..510 kbps, so a stored 600 becomes 510; the other fields
     * keep RoomAudio defaults.
     */
    private fun defaultAudio() = RoomAudio(
        bitrateKbps = prefs.bitrate.coerceIn(6, 510),
    )

    /**
     * Settings the current main room was built with; applyAudio compares against it to decide
     * whether a rebuild is needed.
     */
    var mainAudio = RoomAudio()
        private set

    private fun options(a: RoomAudio): RoomOptions {
        // Noise and typing suppression apply only to voice with the preference on; music mode also
        // drops echo cancellation, gain control and the high-pass filter so the signal is not
        // altered.
        val suppressNoise = !a.music && prefs.ignoreSilence
        val audioOpts = LocalAudioTrackOptions(
            noiseSuppression = suppressNoise,
            echoCancellation = !a.music,
            autoGainControl = !a.music,
            highPassFilter = !a.music,
            typingNoiseDetection = suppressNoise,
        )
        // RED only for mono voice; music keeps the plain codec stream.
        val publish = AudioTrackPublishDefaults(
            audioBitrate = a.bitrateKbps.coerceIn(6, 510) * 1000,
            dtx = a.dtx,
            red = !a.music && a.channels == 1,
        )
        // Adaptive stream and dynacast are both disabled for every room built here.
        return RoomOptions(adaptiveStream = false, dynacast = false,
            audioTrackCaptureDefaults = audioOpts,
            audioTrackPublishDefaults = publish)
    }

    // Only the main room routes its capture through the effects mixer.
    private fun overrides(a: RoomAudio, effects: Boolean = false): LiveKitOverrides {
        val processor = if (effects) Effects.Mixer else null
        val audioOverrides = AudioOptions(
            audioOutputType = AudioType.MediaAudioType(),
            javaAudioDeviceModuleCustomizer = { b ->
                b.setAudioSource(MediaRecorder.AudioSource.MIC)
                b.setInputSampleRate(48_000)
                b.setOutputSampleRate(48_000)
                b.setUseStereoInput(a.channels == 2)
                b.setUseStereoOutput(true)
                if (a.music) {
                    b.setUseHardwareAcousticEchoCanceler(false)
                    b.setUseHardwareNoiseSuppressor(false)
                }
            },
            audioProcessorOptions = processor?.let { AudioProcessorOptions(it) },
        )
        return LiveKitOverrides(audioOptions = audioOverrides)
    }

    /**
     * Music participants are recognized by their identity prefix; a null participant or identity
     * gives false.
     */
    internal fun isMusic(p: Participant?) = p?.identity?.value?.startsWith("gstalk-music:") == true

    // Persists the device class name, not the device's display name.
    fun audioDevices(): List<Pair<String, () -> Unit>> {
        // Reads devices from the main room, falling back to the PTT room; with neither room the
        // list is empty.
        val handler = (main ?: ptt)?.audioSwitchHandler ?: return emptyList()
        val devices = handler.availableAudioDevices
        // Labels come from the device's simple class name, while saving and matching use the full
        // class name; each action saves the choice and reapplies it to both rooms.
        val built: List<Pair<String, () -> Unit>> = devices.map { device ->
            val label = when (device.javaClass.simpleName) {
                "Earpiece" -> "Fone interno do celular"
                "WiredHeadset" -> "Fone com fio ou USB"
                "Speakerphone" -> "Alto-falante"
                "BluetoothHeadset" -> "Fone Bluetooth: ${device.name}"
                else -> device.name
            }
            val current = if (prefs.voiceAudioDevice == device::class.java.name) ", selecionado" else ""
            "$label$current" to {
                prefs.voiceAudioDevice = device.javaClass.name
                main?.let(::applyAudioSelection)
                ptt?.let(::applyAudioSelection)
            }
        }
        // The first entry clears the saved device and hands routing back to the system in both
        // rooms.
        return listOf<Pair<String, () -> Unit>>("Padrão do Android" to {
            prefs.voiceAudioDevice = null
            main?.audioSwitchHandler?.apply {
                selectDevice(null)
                setForceHandleAudioRouting(false)
            }
            ptt?.audioSwitchHandler?.apply {
                selectDevice(null)
                setForceHandleAudioRouting(false)
            }
        }) + built
    }

    /**
     * Does nothing without a handler, without a saved device, or when no available device has the
     * saved class; otherwise it forces app routing and selects only when the current device
     * differs.
     */
    private fun applyAudioSelection(room: Room) {
        val handler = room.audioSwitchHandler ?: return
        val selected = prefs.voiceAudioDevice ?: return
        val device = handler.availableAudioDevices.firstOrNull { it.javaClass.name == selected } ?: return
        handler.setForceHandleAudioRouting(true)
        if (handler.selectedAudioDevice?.javaClass?.name != selected) handler.selectDevice(device)
    }

    suspend fun join(url: String, token: String, audio: RoomAudio? = null) {
        // Leaving first stops effects and tears down the previous room; the collector starts
        // before connect so events emitted during connection are collected.
        leave()
        mainAudio = audio ?: defaultAudio()
        lastUrl = url; lastToken = token
        val r = LiveKit.create(ctx.applicationContext, options(mainAudio), overrides(mainAudio, effects = true))
        main = r
        // A new room's camera starts on the front side.
        cameraFront = true
        mainEvents = scope.launch { collectJoinEvents(this@Voice, r) }
        r.connect(url, token)
        applyAudioSelection(r)
        // Reapplies the saved choice whenever the device list changes, for example when a saved
        // Bluetooth headset reappears.
        r.audioSwitchHandler?.registerAudioDeviceChangeListener { _, _ -> applyAudioSelection(r) }
        connected.value = true
        // Each join starts with the microphone off; applyAudio turns it back on when needed.
        micOn.value = false
        updateRoster(r)
    }

    val cameraOn = MutableStateFlow(false)
    val videos = MutableStateFlow<List<VideoEntry>>(emptyList())
    /**
     * Position is tracked here and is not read back from the track.
     */
    private var cameraFront = true

    fun initRenderer(r: TextureViewRenderer) { main?.initVideoRenderer(r) }

    suspend fun setCamera(on: Boolean) {
        val r = main ?: return
        r.localParticipant.setCameraEnabled(on)
        cameraOn.value = on
        val local = r.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        // Only the local entry is replaced and remote entries are kept; the local entry is added
        // only when on and the publication holds a LocalVideoTrack.
        videos.value = videos.value.filter { !it.local } +
            if (on && local != null) listOf(VideoEntry("local", "Você", local, true)) else emptyList()
    }

    fun switchCamera() {
        val track = main?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        // The camera starts on the front side in each room; the flag is flipped before switching.
        cameraFront = !cameraFront
        track.switchCamera(position = if (cameraFront) CameraPosition.FRONT else CameraPosition.BACK)
    }

    suspend fun leave() {
        // Without a main room nothing is reset; otherwise effects are stopped and the mixer muted
        // before the room is dropped, and disconnect or release errors are ignored so the state is
        // always cleared.
        val r = main ?: return
        videos.value = emptyList(); cameraOn.value = false
        effectHold = false
        Effects.Mixer.muteMic = true
        Effects.stopAll()
        main = null
        mainEvents?.cancel(); mainEvents = null
        try { r.disconnect() } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
        connected.value = false
        micOn.value = false
        roster.value = emptyList()
    }

    // New audio settings need a new room: reconnect and restore the current microphone state.
    suspend fun applyAudio(a: RoomAudio, url: String, token: String) {
        // Without a room or with unchanged settings, only the value is stored and nothing
        // reconnects.
        if (main == null || a == mainAudio) { mainAudio = a; return }
        val micWasOn = micOn.value
        join(url, token, a)
        // A failure to restore the mic is ignored, leaving the new room joined with the mic off.
        if (micWasOn) try { setMic(true) } catch (_: Exception) {}
    }

    /**
     * Samples cumulative audio bytes two seconds apart; e.g. 8000 bytes over 2,000,000 µs gives
     * 8000*8/2.0/1000 = 32 kbps. A span of 0.5 s or less, such as both timestamps 0, falls back to
     * 2.0 s, and a failed sample returns null.
     */
    suspend fun measureKbps(): Int? {
        val r = main ?: return null
        val a = bytesSent(r); delay(2000); val b = bytesSent(r)
        if (a.first < 0 || b.first < 0) return null
        val dt = ((b.second - a.second) / 1e6).takeIf { it > 0.5 } ?: 2.0
        return ((b.first - a.first) * 8 / dt / 1000).toInt()
    }

    private suspend fun bytesSent(r: Room): Pair<Long, Long> = suspendCancellableCoroutine { cont ->
        try {
            r.getPublisherRTCStats(object : RTCStatsCollectorCallback {
                override fun onStatsDelivered(report: RTCStatsReport) {
                    var bytes = 0L; var ts = 0L
                    // Bytes are summed over all outbound audio RTP streams, and the timestamp
                    // comes from the last matching one; with no match the result is 0 bytes at
                    // time 0.
                    report.statsMap.values.forEach { s ->
                        if (s.type == "outbound-rtp" &&
                            (s.members["kind"] == "audio" || s.members["mediaType"] == "audio")) {
                            bytes += (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                            ts = s.timestampUs.toLong()
                        }
                    }
                    // The isActive check skips resuming a continuation that was already cancelled
                    // or resumed.
                    if (cont.isActive) cont.resume(bytes to ts)
                }
            })
        } catch (_: Exception) { if (cont.isActive) cont.resume(-1L to 0L) }
    }

    /**
     * Returns true only when turning on and publishing succeeded. Turning off during an effect
     * sets effectHold and mutes the mixer input, but keeps the track published.
     */
    suspend fun setMic(on: Boolean): Boolean = micChanges.withLock {
        val r = main ?: return false
        val hadEffect = !on && Effects.Mixer.active()
        Effects.Mixer.muteMic = !on
        effectHold = hadEffect
        micOn.value = on
        // Keep the microphone published while an effect is still playing. A microphone the library
        // could not publish is reported, and muted in the mixer, as off.
        var published = false
        // Turning off without an effect unpublishes and returns false; the finally block also runs
        // when the call throws.
        try { published = r.localParticipant.setMicrophoneEnabled(on || hadEffect) }
        finally { if (on && !published) { micOn.value = false; Effects.Mixer.muteMic = true } }
        on && published
    }

    // Publishes the microphone for an effect while the mixer keeps the mic input itself muted.
    suspend fun beginEffect() = micChanges.withLock {
        val room = main ?: throw IllegalStateException("Sem conexão de voz.")
        // Returns without change when the mic is already on or a hold exists, since the track is
        // then already published.
        if (micOn.value || effectHold) return@withLock
        effectHold = true
        Effects.Mixer.muteMic = true
        // On failure the hold is cleared only if the same room is still current, so state set for
        // a newer room is not touched.
        try { check(room.localParticipant.setMicrophoneEnabled(true)) { "Não foi possível transmitir o efeito." } }
        catch (error: Exception) { if (main === room) effectHold = false; throw error }
    }

    suspend fun endEffect() { micChanges.withLock {
        val room = main ?: return
        // Waits until the mixer is idle and a hold exists; otherwise returns without change.
        if (Effects.Mixer.active() || !effectHold) return
        // Normal transmission now owns the microphone; clearing the hold is sufficient.
        val stopped = if (micOn.value) true else try { room.localParticipant.setMicrophoneEnabled(false) } catch (_: Exception) { false }
        // If unpublishing failed the hold stays set, so a later endEffect tries again.
        if (stopped && main === room) effectHold = false
    } }

    /**
     * Saves the preference and changes the subscription of the named music track for each music
     * participant in the main room.
     */
    fun setMusicMuted(muted: Boolean) { prefs.roomMusicMuted = muted
        main?.remoteParticipants?.values?.filter { isMusic(it) }?.forEach { participant ->
            participant.trackPublications.values.filter { it.name == MUSIC_TRACK }.forEach { publication ->
                (publication as? RemoteTrackPublication)?.setSubscribed(!muted)
            }
        }
    }

    /**
     * The local participant comes first with fallback names; music participants are skipped, and a
     * remote without identity gets an empty id.
     */
    internal fun updateRoster(r: Room) {
        val entries = mutableListOf<RosterEntry>()
        val me = r.localParticipant
        entries += RosterEntry(me.identity?.value ?: "eu", me.name ?: "Você", me.isSpeaking)
        r.remoteParticipants.values.filter { !isMusic(it) }.forEach {
            entries += RosterEntry(it.identity?.value ?: "", it.name ?: it.identity?.value ?: "Participante", it.isSpeaking)
        }
        roster.value = entries
    }

    /**
     * Ready means connected, in the same room when a name is given, and allowed to publish when
     * publishing is required.
     */
    open fun isPttReady(roomName: String? = null, forPublish: Boolean = false) = ptt?.state == Room.State.CONNECTED &&
        (roomName == null || roomName == pttRoomName) && (!forPublish || pttCanPublish)

    open suspend fun preparePtt(voice: VoiceConnection, allowPublish: Boolean = true) {
        // An existing room is reused only when a room name is given and matches; otherwise it
        // rejoins without publishing and then records name and permission. The track is created
        // disabled so a later press need not create it.
        if (voice.room != null && isPttReady(voice.room, allowPublish)) return
        pttJoin(voice.url, voice.token, false)
        pttRoomName = voice.room
        pttCanPublish = allowPublish
        if (allowPublish) pttLocalTrack = ptt?.localParticipant?.let { participant ->
            participant.getOrCreateDefaultAudioTrack().also { it.setEnabled(false) }
        }
    }

    /**
     * Acts at once without suspending: clears the wish, disables the track and mutes the
     * publication.
     */
    open fun mutePttNow() { pttMicWanted = false
        pttLocalTrack?.setEnabled(false)
        ptt?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.setMuted(true)
    }

    open suspend fun setPttMic(enabled: Boolean) {
        val room = ptt ?: throw IllegalStateException("Canal PTT desconectado.")
        pttMicWanted = enabled
        // The default audio track is created on the first enable if preparePtt did not create one.
        if (enabled && pttLocalTrack == null) pttLocalTrack = room.localParticipant.getOrCreateDefaultAudioTrack()
        check(room.localParticipant.setMicrophoneEnabled(enabled)) { "Não foi possível ajustar o microfone do PTT." }
        // The PTT was released or the room replaced meanwhile: switch the microphone off again.
        if (ptt !== room || !pttMicWanted) room.localParticipant.setMicrophoneEnabled(false)
    }

    suspend fun pttJoin(url: String, token: String, publish: Boolean) {
        // The PTT room uses default audio without the effects mixer; on failure it is torn down
        // only if it is still the current PTT room.
        pttLeave()
        val a = defaultAudio()
        val r = LiveKit.create(ctx.applicationContext, options(a), overrides(a))
        ptt = r; pttEvents = scope.launch { collectPttJoinEvents(this@Voice, r) }
        try {
            r.connect(url, token)
            applyAudioSelection(r)
            r.audioSwitchHandler?.registerAudioDeviceChangeListener { _, _ -> applyAudioSelection(r) }
            if (publish) setPttMic(true)
        }
        catch (e: Exception) { if (ptt === r) pttLeave(); throw e }
    }

    /**
     * PTT fields are reset even when no room exists; the room is detached before teardown, and
     * errors there are ignored.
     */
    open suspend fun pttLeave() { mutePttNow(); pttRoomName = null; pttCanPublish = false; pttLocalTrack = null
        val r = ptt ?: return; ptt = null; pttEvents?.cancel(); pttEvents = null
        try { r.localParticipant.setMicrophoneEnabled(false) } catch (_: Exception) {}
        try { r.disconnect() } catch (_: Exception) {}
        try { r.release() } catch (_: Exception) {}
    }

    companion object { const val MUSIC_TRACK = "gstalk-room-music" }
}
