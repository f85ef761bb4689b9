/*
 * Checks the background service and the notifications it posts. Before each test, notification
 * permission is granted, a peer account is made, and the app signs in and befriends that peer.
 * Each test then acts as the peer over HTTP and reads the shadowed NotificationManager, or fires a
 * notification's intents. The tests cover the service's own notification, a message notification
 * opening the conversation, accepting and declining a call, and quitting from the service
 * notification.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    /**
     * A getter, so every read shadows the current NotificationManager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var peer: Peer

    @Before
    fun friendAndPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        peer = Peer(relay, "rui@exemplo.com", "rui")
        signIn()
        befriend(peer)
    }

    private fun peerCalls() = JSONArray(peer.call("GET", "/v1/calls"))

    @Test
    fun loginStartsTheServiceWithItsNotification() {
        // Sign-in in @Before started the service; this takes that start request.
        val started = shadowOf(app).nextStartedService
        assertEquals(GsService::class.java.name, started.component?.className)
        // Builds the service from the captured intent and runs its start command, which posts the
        // foreground notification.
        val service = Robolectric.buildService(GsService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(Notifier.ID_SERVICE, shadowOf(service).lastForegroundNotificationId)
        assertEquals(Notifier.CH_SERVICE, n.channelId)
        assertEquals("Conectado. Recebendo mensagens, PTT e chamadas.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Sair do GS Talk", n.actions[0].title)
    }

    @Test
    fun backgroundMessageNotificationOpensTheConversation() {
        // Puts the app in the background before the peer acts, the state in which these
        // notifications are checked.
        Core.foreground = false
        peer.call("POST", "/v1/messages", JSONObject().put("recipient_id", Core.me.value!!.id).put("text", "Oi, Ana"))
        // Message notifications are numbered per sender: the base plus the low 16 bits of the peer
        // id's hash, so a hash of 0x12345678 adds 0x5678.
        val id = Notifier.ID_MESSAGE_BASE + (peer.id.hashCode() and 0xffff)
        waitFor { nm.getNotification(id) != null }
        val n = nm.getNotification(id)
        assertEquals("Oi, Ana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Opens MainActivity with the intent held by the notification's content PendingIntent, as
        // tapping it would.
        val act = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        waitFor { Core.activeContact.value?.id == peer.id }
        assertTrue(act.messages.view.isShown)
    }

    @Test
    fun incomingCallNotificationAcceptsAndDeclines() {
        Core.foreground = false
        fun ring(): Notification {
            peer.call("POST", "/v1/calls", JSONObject().put("recipient_id", Core.me.value!!.id))
            waitFor { nm.getNotification(Notifier.ID_CALL) != null }
            return nm.getNotification(Notifier.ID_CALL)
        }
        // Accepting marks the call accepted at the relay and removes the call notification.
        ring().actions.first { it.title == "Atender" }.actionIntent.send()
        waitFor { peerCalls().optJSONObject(0)?.optString("state") == "accepted" }
        waitFor { nm.getNotification(Notifier.ID_CALL) == null }
        // The peer ends the call, so the next ring starts with no call in Core.
        peer.call("POST", "/v1/calls/${peerCalls().getJSONObject(0).getString("id")}/action", JSONObject().put("action", "end"))
        waitFor { Core.call.value == null }

        ring().actions.first { it.title == "Recusar" }.actionIntent.send()
        // Declining removes the call from the peer's list altogether.
        waitFor { peerCalls().length() == 0 }
        waitFor { Core.call.value == null }
    }

    @Test
    fun quitFromServiceNotificationEndsTheSession() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The peer's only contact is the app's account, so the first entry's online flag is the
        // app's presence.
        fun online() = JSONArray(peer.call("GET", "/v1/contacts")).getJSONObject(0).getBoolean("online")
        assertTrue(online())
        nm.getNotification(Notifier.ID_SERVICE).actions.first { it.title == "Sair do GS Talk" }.actionIntent.send()
        waitFor { act.window.decorView.find("Entrar no GS Talk") != null }
        // Quitting stops the service and marks the account offline.
        assertEquals(GsService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertFalse(online())
        assertNull(Core.me.value)
    }
}
