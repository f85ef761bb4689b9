package tech.dorravik.gstalk

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

/**
 * Runs the main looper (where Core's coroutines resume) until [done] holds, or fails after [ms]; its clock
 * moves on as real time passes, so delays and polling loops on the main thread run as on a phone.
 */
fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(15)
    }
}

/** Runs a suspend block on Core's scope, as the screens do, and waits for its result. */
fun <T> await(block: suspend () -> T): T {
    var result: Result<T>? = null
    Core.scope.launch { result = runCatching { block() } }
    waitFor { result != null }
    return result!!.getOrThrow()
}

/** Every visible text (and hint) under a view. */
fun View.texts(): List<String> {
    if (visibility != View.VISIBLE) return emptyList()
    val own = (this as? TextView)?.let { listOfNotNull(it.text?.toString(), it.hint?.toString()) }.orEmpty().filter { it.isNotBlank() }
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
}

/** The first visible view under this one whose text, hint or content description is [label]. */
fun View.find(label: String): View? {
    if (visibility != View.VISIBLE) return null
    val t = this as? TextView
    if (t?.text?.toString() == label || t?.hint?.toString() == label || contentDescription?.toString() == label) return this
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(label)?.let { return it }
    return null
}

/** Another account, driven straight over HTTP, standing for a second phone. */
class Peer(relay: RelayServer, val email: String, val username: String, val password: String = "segredo1") {
    private val base = relay.url
    private val http = OkHttpClient()
    private var token: String? = null
    val id: String

    init {
        call("POST", "/v1/accounts", JSONObject().put("email", email).put("username", username).put("password", password))
        token = JSONObject(call("POST", "/v1/auth/login", JSONObject().put("email", email).put("password", password)
            .put("remember", false).put("device_label", "teste"))).getString("access_token")
        id = JSONObject(call("GET", "/v1/me")).getString("id")
    }

    fun call(method: String, path: String, body: JSONObject? = null): String {
        val b = Request.Builder().url(base + path).header("X-GSTalk-Client-Version", "1.2.1")
        token?.let { b.header("Authorization", "Bearer $it") }
        val rb = if (method == "GET" || method == "DELETE") null
            else (body?.toString() ?: "").toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(b.method(method, rb).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            check(r.isSuccessful) { "$method $path -> ${r.code} $text" }
            return text
        }
    }
}

/** A fresh relay stand-in and a fresh Core for every test, the keystore stand-in in place. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var relay: RelayServer
    lateinit var app: Application

    open fun relayServer() = RelayServer()

    @Before
    fun startRelayAndCore() {
        host.AndroidKeyStoreStandIn.install()
        relay = relayServer().start()
        app = RuntimeEnvironment.getApplication()
        Prefs(app).serverUrl = relay.url
        restartCore()
    }

    /** What a new process would see: Core's state and collaborators gone, then Core.init again. */
    fun restartCore() {
        val initialized = Core::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        if (initialized.getBoolean(Core)) {
            Core.scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
            Core.sessionGen++
            Core.clearState()
            initialized.setBoolean(Core, false)
        }
        Core.init(app)
    }

    /**
     * Ends the session's loops and lets Core's coroutines finish their cancellation, so none is left holding
     * one of Core's gates (refreshGate, dmStateGate) into the next test.
     */
    @After
    fun stopRelay() {
        Core.sessionGen++
        relay.stop()
        val jobs = Core.scope.coroutineContext[Job]?.children?.toList().orEmpty()
        jobs.forEach { it.cancel() }
        runCatching { waitFor(5_000) { jobs.all { it.isCompleted } } }
    }

    /** Registers and logs in the app's own account through Core, as the login screen does. */
    fun signIn(email: String = "ana@exemplo.com", username: String = "ana", password: String = "segredo1") {
        await { Core.api.register(email, username, password) }
        await { Core.login(email, password, true) }
    }

    /** Makes the app's account and [peer] friends: a request from the app, accepted by the peer. */
    fun befriend(peer: Peer) {
        await { Core.friendship("send", peer.id) }
        peer.call("POST", "/v1/friends/requests/${Core.me.value!!.id}/accept", JSONObject())
        await { Core.loadContacts() }
    }
}
