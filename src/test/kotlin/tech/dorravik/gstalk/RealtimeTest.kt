/*
 * Checks that events from the relay reach the app and are spoken and sounded: presence on the
 * server and in rooms, a kick, a joined room that is renamed and then deleted, an admin move and
 * an announcement. bia's email is in the relay's admins set, so her account may call the admin
 * endpoints. start() stores the relay's history epoch before sign-in and gathers Core.spoken into
 * a list that heard() and the asserts search. played() reads the SoundPool's shadow for the raw
 * sounds played.
 */
package tech.dorravik.gstalk

import android.media.SoundPool
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

/** Server events reaching the app over /v1/stream and /v1/events, spoken and sounded by Core.pollEvents. */
class RealtimeTest : AppTest() {
    override fun relayServer() = RelayServer(admins = setOf("bia@exemplo.com"))

    private lateinit var bia: Peer
    private val spoken = mutableListOf<Spoken>()

    /** The app signed in as an install that already holds the relay's history epoch (a first one wipes the event cursor). */
    private fun start() {
        // The epoch is set before signIn, so the first poll already finds it matching.
        Prefs(app).historyEpoch = relay.epoch
        signIn()
        bia = Peer(relay, "bia@exemplo.com", "bia")
        // Collection runs in Core.scope, so it does not end with the activity.
        Core.scope.launch { Core.spoken.collect { spoken.add(it) } }
    }

    /** Lets time pass on the main clock until the app has said [text]; returns whether it was important. */
    private fun heard(text: String): Boolean {
        waitFor { spoken.any { it.text == text } }
        // The first match gives the answer if the same text was spoken more than once.
        return spoken.first { it.text == text }.important
    }

    private fun played(res: Int): Boolean {
        // Sounds keeps its SoundPool in the private field pool, reached by reflection; renaming
        // that field breaks this lookup.
        val pool = Sounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Core.sounds) as SoundPool
        return shadowOf(pool).wasResourcePlayed(res)
    }

    private fun biaRoom(title: String): String =
        JSONObject(bia.call("POST", "/v1/rooms", JSONObject().put("title", title))).getString("id")

    @Test
    fun peopleJoiningAndLeavingTheServerAndRoomsAreAnnounced() {
        start()
        // A heartbeat is what brings bia online on the server.
        bia.call("POST", "/v1/presence/heartbeat")
        heard("bia entrou no servidor.")
        assertTrue(played(R.raw.server_join))
        val room = biaRoom("Geral")
        // Room presence joins bia to the room.
        bia.call("POST", "/v1/rooms/$room/presence")
        heard("bia entrou na sala Geral.")
        assertTrue(played(R.raw.user_join))
        // The leave call names no room, so bia leaves the room she is in.
        bia.call("POST", "/v1/rooms/leave")
        heard("bia saiu da sala Geral.")
        assertTrue(played(R.raw.user_leave))
        bia.call("POST", "/v1/presence/offline")
        heard("bia saiu do servidor.")
        assertTrue(played(R.raw.server_leave))

        // A kicked account's own leave stays silent after the kick is told.
        val caio = Peer(relay, "caio@exemplo.com", "caio")
        caio.call("POST", "/v1/presence/heartbeat")
        heard("caio entrou no servidor.")
        bia.call("POST", "/v1/admin/kick", JSONObject().put("account_id", caio.id))
        heard("caio foi desconectado do servidor por um administrador.")
        // Clearing leaves only speech from after the kick to check.
        spoken.clear()
        // bia's heartbeat serves as a later marker: by the time it is heard, no speech about caio
        // leaving may have come.
        bia.call("POST", "/v1/presence/heartbeat")
        heard("bia entrou no servidor.")
        assertFalse(spoken.any { it.text.contains("caio saiu") })
    }

    @Test
    fun theJoinedRoomRenamedAndThenDeletedIsFollowed() {
        start()
        val id = biaRoom("Geral")
        await { Core.loadRooms() }
        assertEquals(EnterResult.OK, await { Core.enterRoom(Core.rooms.value.first { it.id == id }, null) })
        bia.call("PATCH", "/v1/rooms/$id", JSONObject().put("title", "Papo"))
        heard("A sala Geral agora se chama Papo.")
        // The joined room follows the rename in Core.joinedRoom.
        assertEquals("Papo", Core.joinedRoom.value?.title)
        bia.call("DELETE", "/v1/rooms/$id")
        heard("A sala Papo foi excluída.")
        assertNull(Core.joinedRoom.value)
        // Deleting the joined room also ends the voice connection and drops the room from the
        // list.
        assertFalse(Core.voice.connected.value)
        assertTrue(Core.rooms.value.none { it.id == id })
    }

    @Test
    fun anAdminMoveEntersTheRoomAndAnAnnouncementIsSpokenAndSounded() {
        start()
        val id = biaRoom("Reunião")
        bia.call("POST", "/v1/admin/move", JSONObject().put("account_id", Core.me.value!!.id).put("room_id", id))
        // The move is told as an important message.
        assertTrue(heard("Um administrador moveu você para a sala Reunião."))
        waitFor { Core.joinedRoom.value?.id == id }
        // The app then enters the room itself with the microphone closed, and the room-join sound
        // plays.
        heard("Você entrou na sala Reunião. Microfone fechado.")
        assertTrue(played(R.raw.room_join))

        bia.call("POST", "/v1/admin/announce", JSONObject().put("text", "Manutenção às 22h"))
        assertTrue(heard("Anúncio de bia: Manutenção às 22h"))
        assertTrue(played(R.raw.announcement))
        // The announcement is also added to the room feed as a system entry.
        assertTrue(Core.roomFeed.value.any { it.system && it.text == "Anúncio de bia: Manutenção às 22h" })
    }
}
