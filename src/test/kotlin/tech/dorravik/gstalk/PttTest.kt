/*
 * Push-to-talk with bia, driven by touch, click and F9, and checked against the relay's floor for
 * the pair: who holds it, who waits in its queue and until when the grant runs. Each test first
 * runs choose(), which grants the microphone, signs in as bia's friend, opens the tab with Alt+3,
 * picks bia and waits until the channel can publish. bia's side acts through the relay's ptt
 * endpoints. Time moves forward on the main looper with main.idleFor.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import kotlin.concurrent.withLock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import relay.Floor
import relay.PTT_TTL_MS
import relay.now

/** Push-to-talk with a contact from the PTT tab (PttScreen and the F9 key), against the relay and LiveKit stand-ins. */
class PttTest : AppTest() {
    private lateinit var bia: Peer
    /**
     * True only when some text on screen equals [text] exactly.
     */
    private fun shows(text: String) = text in root.texts()

    /**
     * Looked up again on each use: the shown Button whose label contains "PTT".
     */
    private val button get() = root.all().first { it.isShown && it is Button && "PTT" in it.text } as Button

    /**
     * A touch at (1, 1) with both times 0, enough for the button's touch handling.
     */
    private fun touch(action: Int) = button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    private fun f9(action: Int) = act.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_F9))

    /**
     * single() asserts that there is only one floor, the one between the app and bia.
     */
    private fun floor(): Floor = relay.lock.withLock { relay.floors.values.single() }

    private fun Peer.incoming() = JSONObject(call("GET", "/v1/ptt/incoming"))

    /**
     * bia asks for the floor of her direct conversation with the app.
     */
    private fun Peer.acquire() = JSONObject(call("POST", "/v1/ptt/acquire", JSONObject().put("scope", "dm").put("target_id", me)))

    /**
     * Release takes the grant that acquire returned.
     */
    private fun Peer.release(grant: JSONObject) = call("POST", "/v1/ptt/release", grant)

    /** Signed in and friends with bia, on the PTT tab (Alt+3), with bia chosen from the contact list. */
    private fun choose() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bia = signInWithBia()
        collectSpoken()
        launchMainActivity()
        key(KeyEvent.KEYCODE_3, KeyEvent.META_ALT_ON)
        var row: View? = null
        // Polls for bia's row in the contact list, whose text starts with "bia,".
        waitFor { row = root.all().firstOrNull { it.isShown && it is TextView && it.text.startsWith("bia,") }; row != null }
        row!!.performClick()
        // Waiting for publish readiness lets a test start talking at once.
        waitFor { Core.voice.isPttReady(forPublish = true) }
    }

    /** Core outlives the test: its PTT work ends here, or the gate stays held for the next test. */
    @After
    fun settleCore() = waitFor { !Core.pttGate.isLocked }

    @Test
    fun choosingAContactReadiesItsChannel() {
        choose()
        assertTrue(shows("Contato do PTT: bia."))
        assertTrue(shows("PTT privado: livre."))
        // The voice PTT room must be the one the relay's floor names.
        assertEquals(floor().room, Core.voice.pttRoomName)
        assertTrue(root.texts().any { it.startsWith("bia,") && it.endsWith("escolhido para o PTT") })
    }

    @Test
    fun holdingTheButtonTalksRenewsEveryFourSecondsAndLettingGoReleases() {
        choose()
        touch(MotionEvent.ACTION_DOWN)
        waitFor { Core.pttTransmitting.value }
        assertEquals(me, floor().holder)
        // bia's incoming endpoint names the app's account as the live sender.
        assertEquals(me, bia.incoming().getString("from_id"))
        assertTrue(Core.voice.ptt!!.localParticipant.isMicrophoneEnabled)
        assertEquals("Transmitindo PTT privado: solte para encerrar", button.text.toString())
        assertTrue("Transmitindo PTT privado para bia." in said)

        // A grant end the relay never gives; the renewal 4 s in sets its full term from now.
        val end = Long.MAX_VALUE
        relay.lock.withLock { floor().until = end }
        // 3.5 s is short of the 4 s renewal, so the planted end must still be there.
        main.idleFor(Duration.ofMillis(3_500))
        landed()
        assertEquals(end, floor().until)
        // Another 600 ms brings the total to 4.1 s, past the renewal.
        main.idleFor(Duration.ofMillis(600))
        waitFor { floor().until != end }
        // The new end lies within 5 s below now + PTT_TTL_MS, so it was set from the renewal time
        // and not from the planted end.
        assertTrue(floor().until in now() + PTT_TTL_MS - 5_000..now() + PTT_TTL_MS)

        touch(MotionEvent.ACTION_UP)
        waitFor { !Core.pttTransmitting.value && floor().holder == null }
        // Releasing the floor also turns the microphone off.
        assertFalse(Core.voice.ptt!!.localParticipant.isMicrophoneEnabled)
        assertTrue("Transmissão PTT encerrada." in said)
    }

    @Test
    fun aClickTogglesTalkingWhichStopsAtTheSixtySecondLimit() {
        choose()
        // A click with no touch sequence toggles talking on; a second click turns it off.
        button.performClick()
        waitFor { Core.pttTransmitting.value }
        assertEquals("Transmitindo PTT privado: pressione novamente para encerrar", button.text.toString())
        button.performClick()
        waitFor { !Core.pttTransmitting.value && floor().holder == null }

        button.performClick()
        waitFor { Core.pttTransmitting.value }
        // As if 58 s had gone by since the turn began: the next renewal ends it instead.
        Core.pttStarted -= 58_000
        // 4.1 s passes the next renewal; with the start moved back 58 s, about 62 s have counted
        // by then, over the 60 s limit.
        main.idleFor(Duration.ofMillis(4_100))
        waitFor { "Limite máximo de 60 segundos do PTT atingido." in said }
        waitFor { floor().holder == null }
        // Once the turn is cut off, the button is back to its idle label.
        assertEquals("Pressione para falar no privado (PTT)", button.text.toString())
    }

    @Test
    fun holdingF9WhileTheContactTalksQueuesUntilTheFloorIsFree() {
        choose()
        // bia holds the floor before the app asks.
        val theirs = bia.acquire()
        f9(KeyEvent.ACTION_DOWN)
        // Holding F9 while bia talks puts the app in the queue instead of refusing it.
        waitFor { "bia está falando. Continue segurando o botão; você fala em seguida." in said }
        assertTrue(Core.pttWaiting.value)
        assertEquals("Aguardando vez no PTT privado: solte para encerrar", button.text.toString())
        // The queue holds only the app's account.
        assertEquals(listOf(me), floor().queue)

        bia.release(theirs)
        // When bia releases, the floor passes to the waiting app with no new key press.
        waitFor { Core.pttTransmitting.value }
        assertEquals(me, floor().holder)
        f9(KeyEvent.ACTION_UP)
        waitFor { floor().holder == null && !Core.pttTransmitting.value }
    }

    @Test
    fun anIncomingPttIsAnnouncedAndTalkingBackWaitsForItsEnd() {
        choose()
        val theirs = bia.acquire()
        waitFor { "PTT privado ao vivo de bia." in said }
        assertTrue(shows("Ouvindo PTT privado ao vivo de bia."))

        // Here F9 comes after the incoming PTT was announced, and the app only asks to wait: the
        // floor stays with bia and the queue stays empty.
        f9(KeyEvent.ACTION_DOWN)
        waitFor { "bia está falando. Espere terminar para falar." in said }
        f9(KeyEvent.ACTION_UP)
        assertEquals(bia.id, floor().holder)
        assertTrue(floor().queue.isEmpty())

        bia.release(theirs)
        // The incoming sender clears once bia releases.
        waitFor { Core.pttIncomingFrom.value == null }
        assertTrue(shows("PTT privado: livre."))
    }
}
