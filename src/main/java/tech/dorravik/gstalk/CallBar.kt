/*
 * Shows an in-call panel that stays hidden while there is no call and whose status text and
 * controls are rebuilt from Core's observable call state. The init block builds the layout and
 * subscribes to the call, connection, mute, timer, camera and video flows. Each change of call
 * state reruns render, which also clears the minimized flag when the call id changes. Remote
 * videos are drawn through a list of track and renderer pairs that renderVideos tears down and
 * rebuilds in full, and dispose releases them by rendering an empty list.
 */
package tech.dorravik.gstalk

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class CallBar(private val act: MainActivity) {
    val view = Ui.vertical(act, 8).apply { visibility = View.GONE }
    private val status = Ui.text(act, "", 17.0f).apply { isFocusable = true }
    private val details = Ui.vertical(act, 0)
    /**
     * Only flips the flag; render applies it by hiding or showing the details container.
     */
    private val minimize = Ui.button(act, "Minimizar controles da chamada") {
        minimized = !minimized
        render()
    }
    private val accept = Ui.button(act, "Atender") {
        // Accepting runs inside withMic, and a video call is accepted only from inside withCamera
        // as well.
        act.withMic {
            if (Core.call.value?.video == true) act.withCamera { Core.acceptCall() } else Core.acceptCall()
        }
    }
    private val invite = Ui.button(act, "Convidar pessoa para a chamada") {
        // The current user is filtered out, and the index returned by choose refers to this same
        // filtered list.
        val people = Core.contacts.value.filter { person -> person.id != Core.me.value?.id }
        if (people.isEmpty()) Core.say("Nenhum contato disponível para convidar.", true)
        else Ui.choose(act, "Convidar para a chamada", people.map { person -> person.label }) { index ->
            act.lifecycleScopeLaunch { Core.inviteToCall(people[index]) }
        }
    }
    private val camera = Ui.button(act, "Ligar câmera") { act.withCamera { act.lifecycleScopeLaunch { Core.toggleCamera() } } }
    private val flip = Ui.button(act, "Trocar câmera") {
        Core.voice.switchCamera()
        Core.say("Câmera trocada.")
    }
    private val videoBox = Ui.vertical(act, 0)
    /**
     * Keeps each attached pair so the next renderVideos call, or dispose, can detach and release
     * it.
     */
    private val renderers = ArrayList<Pair<VideoTrack, TextureViewRenderer>>()
    private val mute = Ui.button(act, "Mudo") { act.lifecycleScopeLaunch { Core.toggleCallMute() } }
    private val end = Ui.button(act, "Encerrar") { Core.declineOrEndCall() }
    private val effects = Ui.button(act, "Efeitos sonoros") { EffectsUi.board(act) }
    /**
     * Id of the call seen by the last render; a different id means a new call, which resets
     * minimized.
     */
    private var lastCallId: String? = null
    private var minimized = false

    init {
        view.setBackgroundColor(Appearance.palette(act).surface)
        view.addView(status)
        view.addView(Ui.full(minimize))
        view.addView(details)
        details.addView(Ui.row(act,
            Ui.weighted(accept, 1.0f, Ui.dp(act, 6)),
            Ui.weighted(mute, 1.0f, Ui.dp(act, 6)),
            Ui.weighted(end, 1.0f)
        ))
        details.addView(Ui.full(effects, Ui.dp(act, 4)))
        details.addView(Ui.row(act, Ui.weighted(camera, 1.0f, Ui.dp(act, 6)), Ui.weighted(flip, 1.0f)))
        details.addView(Ui.full(invite, Ui.dp(act, 4)))
        details.addView(videoBox)

        act.collect(Core.voice.videos) { renderVideos(it) }
        act.collect(Core.voice.cameraOn) {
            camera.text = if (it) "Desligar câmera" else "Ligar câmera"
            flip.visibility = if (it) View.VISIBLE else View.GONE
        }
        act.collect(Core.call) { render() }
        act.collect(Core.callConnected) { render() }
        act.collect(Core.callMuted) { render() }
        // Timer ticks only rewrite the status text, and only while connected, instead of running a
        // full render every second.
        act.collect(Core.callSeconds) { if (Core.callConnected.value) status.text = text() }
    }

    fun dispose() {
        renderVideos(emptyList())
    }

    fun minimize() {
        minimized = true
        render()
        Core.say("Chamada minimizada. Você continua na chamada e pode usar o programa. Para voltar, use Ir para chamada ou Alt mais A.")
    }

    fun focus() {
        minimized = false
        render()
        // An incoming ringing call focuses Atender, a connected call focuses Mudo, and an outgoing
        // call not yet connected focuses the end button, then labelled Cancelar.
        val target = when {
            incoming() -> accept
            Core.callConnected.value -> mute
            else -> end
        }
        // Needed because requestFocus fails in touch mode on a view that is not focusable in touch
        // mode.
        target.isFocusableInTouchMode = true
        target.requestFocus()
        target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    }

    private fun render() {
        val callId = Core.call.value?.id
        if (callId != lastCallId) {
            lastCallId = callId
            minimized = false
        }
        details.visibility = if (minimized) View.GONE else View.VISIBLE
        minimize.text = if (minimized) "Mostrar controles da chamada" else "Minimizar controles da chamada"
        invite.visibility = if (Core.callConnected.value) View.VISIBLE else View.GONE
        val current = Core.call.value
        view.visibility = if (current == null) View.GONE else View.VISIBLE
        // With no call, the panel is hidden and the remaining controls keep their last state.
        if (current == null) return
        status.text = text()
        accept.visibility = if (incoming()) View.VISIBLE else View.GONE
        mute.visibility = if (Core.callConnected.value) View.VISIBLE else View.GONE
        effects.visibility = if (Core.callConnected.value) View.VISIBLE else View.GONE
        camera.visibility = if (Core.callConnected.value) View.VISIBLE else View.GONE
        // Flip is shown only by the cameraOn collector, so here it can only be hidden while the
        // call is not connected.
        if (!Core.callConnected.value) flip.visibility = View.GONE
        mute.text = if (Core.callMuted.value) "Tirar do mudo" else "Mudo"
        end.text = if (incoming()) "Recusar" else if (Core.callConnected.value) "Encerrar" else "Cancelar"
    }

    private fun text(): String {
        val current = Core.call.value ?: return ""
        val name = Core.nameOf(Core.peerOf(current))
        return if (Core.callConnected.value) {
            val seconds = Core.callSeconds.value
            "Em chamada com %s, %d:%02d".format(name, seconds / 60, seconds % 60) +
                if (Core.callMuted.value) ", microfone mudo" else ""
        } else if (incoming()) "$name está ligando para você." else "Chamando $name..."
    }

    /**
     * A ringing call placed by this user is not incoming, because the callee id must match the
     * user's own id.
     */
    private fun incoming(): Boolean = Core.call.value?.state == "ringing" && Core.call.value?.calleeId == Core.me.value?.id

    private fun renderVideos(items: List<VideoEntry>) {
        // Detaching and releasing are guarded separately, so one failure does not stop the cleanup
        // of the remaining pairs.
        renderers.forEach { (track, renderer) ->
            try { track.removeRenderer(renderer) } catch (e: Exception) {}
            try { renderer.release() } catch (e: Exception) {}
        }
        renderers.clear(); videoBox.removeAllViews()
        items.forEach { item ->
            val title = Ui.text(act, "Vídeo de ${item.name}", 15.0f)
            val renderer = TextureViewRenderer(act).apply {
                contentDescription = "Vídeo de ${item.name}"
                // The title text added above the renderer names the video, so the renderer itself
                // is hidden from accessibility services.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            // Videos whose renderer cannot be attached are left out of the list, their renderer released
            try {
                Core.voice.initRenderer(renderer)
                item.track.addRenderer(renderer)
                renderers.add(item.track to renderer)
            } catch (e: Exception) {
                try { renderer.release() } catch (e: Exception) {}
                return@forEach
            }
            videoBox.addView(title)
            // Each video takes the full width at a fixed height of 220 dp.
            videoBox.addView(renderer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 220)))
        }
    }
}
