/*
 * Covers the session lifecycle: resuming a remembered login after Core is reset, and refusing a
 * wrong password. It also covers refreshing an expired access token once, logging out when the
 * refresh fails too or an admin kicks the account, and reaching the update prompt. Each test fakes
 * the server side by editing the relay's session maps, or by replacing the relay, then checks
 * Core, the API client and Prefs.
 */
package tech.dorravik.gstalk

import kotlin.concurrent.withLock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import relay.RelayServer
import relay.Session

class SessionTest : AppTest() {
    /**
     * Gives one address admin rights, so a Peer made with it can call the kick endpoint.
     */
    override fun relayServer() = RelayServer(admins = setOf("admin@exemplo.com"))

    /** Ends the app's access token at the relay as its expiry does; [revoke] also drops its refresh token. */
    private fun expireAccess(revoke: Boolean) = relay.lock.withLock {
        // Done while holding relay.lock, around reading and changing byAccess and byRefresh.
        val s = relay.byAccess.getValue(Core.api.accessToken!!)
        // Keeps the account and both tokens but puts 0 in the last field, which ends the access
        // token as its expiry would.
        relay.byAccess[s.access] = Session(s.accountId, s.access, s.refresh, 0)
        if (revoke) relay.byRefresh.remove(s.refresh)
    }

    @Test
    fun rememberedSessionResumesAfterCoreIsCleared() {
        signIn()
        // Clears Core as a new process would before trying to resume.
        restartCore()
        assertTrue(await { Core.resume() })
        assertEquals("ana", Core.me.value?.username)
    }

    @Test
    fun wrongPasswordIsRefusedAndASessionNotRememberedDoesNotResume() {
        await { Core.api.register("ana@exemplo.com", "ana", "segredo1") }
        // runCatching inside await turns the refusal into a value, so its message can be checked.
        val refused = await { runCatching { Core.login("ana@exemplo.com", "errada", true) } }.exceptionOrNull()
        assertEquals("E-mail ou senha incorretos.", refused?.message)
        assertNull(Core.me.value)
        assertFalse(Core.api.isAuthenticated)

        await { Core.login("ana@exemplo.com", "segredo1", false) }
        assertEquals("ana", Core.me.value?.username)
        restartCore()
        // A login made without remember does not survive the restart.
        assertFalse(await { Core.resume() })
    }

    @Test
    fun expiredAccessIsRefreshedOnceAndTheRequestRedone() {
        signIn()
        val reasons = loggedOutReasons()
        val old = Core.api.accessToken
        expireAccess(revoke = false)
        // The request succeeds after one refresh, the new access token replaces the old one, and
        // it is written to Prefs.
        assertEquals("ana", await { Core.api.me() }.username)
        assertNotEquals(old, Core.api.accessToken)
        assertEquals(Core.api.accessToken, Prefs(app).accessToken)
        // No logout was announced along the way.
        assertTrue(reasons.isEmpty())
    }

    @Test
    fun whenRefreshFailsTooTheAppLogsOutWithTheExpiryMessage() {
        signIn()
        val reasons = loggedOutReasons()
        expireAccess(revoke = true)
        // With the refresh token gone, the request fails and a logout follows with the expiry
        // reason.
        assertTrue(await { runCatching { Core.loadRooms() } }.isFailure)
        waitFor { reasons.isNotEmpty() }
        assertEquals("Sua sessão expirou. Entre de novo.", reasons.first())
        assertNull(Core.me.value)
        assertNull(Prefs(app).refreshToken)
    }

    @Test
    fun accountKickedByAnAdminIsLoggedOutWithTheServerReason() {
        signIn()
        val admin = Peer(relay, "admin@exemplo.com", "chefe")
        val reasons = loggedOutReasons()
        admin.call("POST", "/v1/admin/kick", JSONObject().put("account_id", Core.me.value!!.id))
        assertTrue(await { runCatching { Core.loadRooms() } }.isFailure)
        waitFor { reasons.isNotEmpty() }
        assertEquals("Você foi desconectado por um administrador.", reasons.first())
        assertNull(Core.me.value)
        assertFalse(Core.api.isAuthenticated)
    }

    @Test
    fun aServerAskingForANewerVersionReachesTheUpdatePrompt() {
        // Swaps in a relay whose minimum version is above this client's, then points Prefs at it.
        relay.stop()
        relay = RelayServer(minVersion = "9.0.0", latestVersion = "9.1.0").start()
        Prefs(app).serverUrl = relay.url
        restartCore()
        assertTrue(await { runCatching { Core.login("ana@exemplo.com", "segredo1", true) } }.isFailure)
        waitFor { Core.updateRequired.value != null }
        // The prompt carries the latest version, not the minimum.
        assertEquals("9.1.0", Core.updateRequired.value)
    }
}
