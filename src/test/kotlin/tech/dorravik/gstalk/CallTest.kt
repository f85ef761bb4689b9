/*
 * Exercises voice and video calls between the signed-in app and peers who act through the relay's
 * call endpoints. The Peer extensions read, start and answer calls from the other side, while open
 * and callBia bring the app to a known state first. Each test then checks three things: the call
 * bar's texts, Core's call and voice state, and what the app said. Several steps control the main
 * looper's clock, either holding it still so no call-list poll runs early or advancing it to reach
 * timers such as the 45-second ring limit.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.view.KeyEvent
import android.view.View
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.sync.withLock
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Calls from the Mensagens tab and the CallBar, against the relay and LiveKit stand-ins. */
class CallTest : AppTest() {
    /**
     * Set by open, which every test calls first.
     */
    private lateinit var bia: Peer
    /**
     * A getter, so each use reads the call bar's current texts rather than a snapshot.
     */
    private val bar get() = act.callBar.view.texts()

    /**
     * bia's side of the call list, as plain JSON objects.
     */
    private fun Peer.calls() = JSONArray(call("GET", "/v1/calls")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun Peer.act(id: String, action: String) = call("POST", "/v1/calls/$id/action", JSONObject().put("action", action))

    /**
     * Starts a call from this peer to me and returns the new call's id.
     */
    private fun Peer.callAna() = JSONObject(call("POST", "/v1/calls", JSONObject().put("recipient_id", me))).getString("id")

    /** Signed in, friends with bia, on the Mensagens tab (Alt+2). */
    private fun open() {
        // Both permissions are granted up front, so calls and the camera start without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        bia = signInWithBia()
        collectSpoken()
        launchMainActivity()
        key(KeyEvent.KEYCODE_2, KeyEvent.META_ALT_ON)
    }

    /** Calls bia with the conversation's Ligar button; returns the call's id. */
    private fun callBia(): String {
        // Opens the conversation directly instead of through the contact list; bia must be the
        // only contact with her id.
        act.openConversation(Core.contacts.value.single { it.id == bia.id })
        waitFor { Core.messagesVisible }
        // Requests already asked for land first, and the clock stays still until the call exists, so no poll starts:
        // one that read the call list before the call exists would end it.
        landed()
        // performClick returns a Boolean, so the result is non-null only once the Ligar button
        // exists and was clicked.
        waitFor(step = 0) { root.find("Ligar")?.performClick() != null }
        waitFor(step = 0) { Core.call.value?.callerId == me }
        return Core.call.value!!.id
    }

    /**
     * bia accepts through the relay; the app learns of it on its own and reports the call as
     * connected.
     */
    private fun connected(id: String) {
        bia.act(id, "accept")
        waitFor { Core.callConnected.value }
    }

    @Test
    fun callingAContactRingsThemAndTheirDeclineEndsTheCall() {
        open()
        val id = callBia()
        assertTrue(bar.containsAll(listOf("Chamando bia...", "Cancelar")))
        val theirs = bia.calls().single()
        // A plain call rings bia as callee with video false.
        assertEquals(listOf(id, "ringing", bia.id, false), listOf(theirs["id"], theirs["state"], theirs["callee_id"], theirs["video"]))

        bia.act(id, "decline")
        waitFor { Core.call.value == null }
        // With no call, the call bar is hidden entirely.
        assertEquals(View.GONE, act.callBar.view.visibility)
        assertTrue("Chamada encerrada." in said)
    }

    @Test
    fun anAcceptedCallConnectsVoiceAndItsTimerCounts() {
        open()
        val id = callBia()
        connected(id)
        assertEquals("accepted", bia.calls().single().getString("state"))
        assertTrue(Core.voice.connected.value)
        // Once accepted, the call publishes ana's microphone in the voice room.
        assertTrue(Core.voice.main!!.localParticipant.isMicrophoneEnabled)
        assertTrue("Chamada de voz conectada." in said)
        assertTrue("Em chamada com bia, 0:00" in bar)
        // 125 seconds is 2 × 60 + 5, so the timer reads 2:05.
        main.idleFor(Duration.ofSeconds(125))
        waitFor { "Em chamada com bia, 2:05" in bar }
    }

    @Test
    fun muteThenEndFromTheCallBar() {
        open()
        connected(callBia())
        press("Mudo")
        waitFor { Core.callMuted.value }
        assertFalse(Core.voice.main!!.localParticipant.isMicrophoneEnabled)
        // Mute adds ", microfone mudo" to the status line, and the button's label flips to "Tirar
        // do mudo".
        assertTrue(bar.containsAll(listOf("Em chamada com bia, 0:00, microfone mudo", "Tirar do mudo")))
        assertTrue("Microfone da chamada silenciado." in said)

        press("Encerrar")
        waitFor { Core.call.value == null }
        // Ending from the app removes the call from bia's list as well.
        assertTrue(bia.calls().isEmpty())
        assertFalse(Core.voice.connected.value)
        assertEquals(View.GONE, act.callBar.view.visibility)
        assertTrue("Chamada encerrada." in said)
    }

    @Test
    fun aVideoCallOpensTheCameraWhichSwitchesAndTurnsOffAndShowsThePeersCamera() {
        open()
        act.messages.contactOptions(Core.contacts.value.single())  // the contact row's long press
        choose("Opções de bia", "Chamada de vídeo")
        waitFor { Core.call.value != null }
        assertTrue(bia.calls().single().getBoolean("video"))

        // The call id comes from Core, since the video call was started from the options menu
        // rather than callBia.
        connected(Core.call.value!!.id)
        waitFor { Core.voice.cameraOn.value }
        assertTrue(bar.containsAll(listOf("Desligar câmera", "Trocar câmera", "Vídeo de Você")))
        press("Trocar câmera")
        // Reads the published camera track itself, so the switch is checked where it takes effect
        // and not only in the bar.
        val camera = Core.voice.main!!.localParticipant.getTrackPublication(Track.Source.CAMERA)!!.track as LocalVideoTrack
        assertEquals(CameraPosition.BACK, camera.position)
        assertTrue("Câmera trocada." in said)

        press("Desligar câmera")
        waitFor { !Core.voice.cameraOn.value }
        assertFalse("Vídeo de Você" in bar)
        assertTrue("Câmera desligada." in said)
        press("Ligar câmera")
        waitFor { "Câmera ligada." in said }

        // bia's phone joins the call's room with the voice token the relay gives her: her camera shows as a tile
        // until she turns it off or leaves.
        val voice = JSONObject(bia.call("POST", "/v1/voice/token", JSONObject().put("room_id", bia.calls().single().getString("room"))))
        // A second LiveKit room built on its own, apart from the app's Core.voice, so it joins as
        // a separate participant.
        val phone = LiveKit.create(app, RoomOptions(false, false, LocalAudioTrackOptions(true, true, true, true, true),
            AudioTrackPublishDefaults(32_000, false, false)), LiveKitOverrides(null))
        await { phone.connect(voice.getString("url"), voice.getString("token")) }
        // Waits until bia is in the roster before her camera is toggled, so the tile checks follow
        // her camera alone.
        waitFor { Core.voice.roster.value.any { it.name == "bia" } }
        await { phone.localParticipant.setCameraEnabled(true) }
        waitFor { "Vídeo de bia" in bar }
        await { phone.localParticipant.setCameraEnabled(false) }
        waitFor { "Vídeo de bia" !in bar }
        await { phone.localParticipant.setCameraEnabled(true) }
        waitFor { "Vídeo de bia" in bar }
        phone.disconnect()
        // Leaving removes both her tile and her roster entry; ana's own tile stays.
        waitFor { "Vídeo de bia" !in bar && Core.voice.roster.value.none { it.name == "bia" } }
        assertTrue("Vídeo de Você" in bar)
    }

    @Test
    fun aThirdPersonIsInvitedFromTheCallBar() {
        open()
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        // caio must be a friend to appear in the invite list.
        befriend(caio)
        connected(callBia())
        press("Convidar pessoa para a chamada")
        choose("Convidar para a chamada", "caio")
        waitFor { "Convite enviado para caio. A chamada toca para essa pessoa por até 45 segundos." in said }
        val theirs = caio.calls().single()
        // The invite rings caio as callee, with group true.
        assertEquals(listOf("ringing", caio.id, true), listOf(theirs["state"], theirs["callee_id"], theirs["group"]))
    }

    @Test
    fun anIncomingCallRingsAndIsAcceptedFromTheCallBar() {
        open()
        // The call starts from bia's side, so the app must notice it and ring on its own.
        val id = bia.callAna()
        waitFor { "Chamada recebida de bia. Toque em Atender ou Recusar." in said }
        assertTrue(bar.containsAll(listOf("bia está ligando para você.", "Atender", "Recusar")))
        press("Atender")
        waitFor { Core.callConnected.value }
        // Matched by id because the list may hold more than this call.
        assertEquals("accepted", bia.calls().single { it["id"] == id }.getString("state"))
        assertTrue("Em chamada com bia, 0:00" in bar)
    }

    // The app's classes instrumented: their System.currentTimeMillis follows Robolectric's clock.
    @Test @Config(instrumentedPackages = ["tech.dorravik.gstalk"])
    fun unansweredCallsAreDeclinedOrMissedOrEndAfter45Seconds() {
        open()
        bia.callAna()
        waitFor { "Recusar" in bar }
        press("Recusar")
        waitFor { "Chamada recusada." in said }
        // Declining removes the call from bia's list too.
        assertTrue(bia.calls().isEmpty())

        bia.callAna()
        waitFor { "Recusar" in bar }
        // 46 seconds passes the 45-second ring limit, so this incoming call counts as missed.
        main.idleFor(Duration.ofSeconds(46))
        waitFor { "Chamada perdida de bia." in said }
        assertTrue(bia.calls().isEmpty())
        // The missed call's end sets off a "calls" refresh; a call list read before the new call
        // exists would end it, so let that refresh finish first.
        await { Core.refreshGate.withLock { } }

        callBia()
        // This time ana is the caller, and it is bia who never answers within 45 seconds.
        main.idleFor(Duration.ofSeconds(46))
        waitFor { "Chamada encerrada: bia não atendeu após 45 segundos." in said }
        assertTrue(bia.calls().isEmpty())
        assertEquals(View.GONE, act.callBar.view.visibility)
    }
}
