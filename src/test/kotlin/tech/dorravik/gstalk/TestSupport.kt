package tech.dorravik.gstalk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import kotlin.concurrent.fixedRateTimer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import relay.RelayServer

/**
 * Runs the main looper (where Core's coroutines resume) until [done] holds, or fails after [ms]; its clock
 * moves on as real time passes, so delays and polling loops on the main thread run as on a phone.
 */
fun waitFor(ms: Long = 10_000, step: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(15)
    }
}

/**
 * Runs the main looper without moving its clock until no request of the app but the realtime stream is in flight
 * and what their replies set off on the main thread has run, twice in a row.
 */
fun landed() {
    var quiet = 0
    waitFor(step = 0) {
        val asking = Core.api.http.dispatcher.runningCalls().any { it.request().url.encodedPath != "/v1/stream" }
        quiet = if (asking || !shadowOf(Looper.getMainLooper()).isIdle) 0 else quiet + 1
        quiet == 2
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

/** This view and every view under it, depth first. */
fun View.all(): Sequence<View> = sequence { yield(this@all); if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all()) }

/** The last shown dialog holding the text [title], once there is one. */
fun dialog(title: String): Dialog {
    var d: Dialog? = null
    waitFor { d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && title in it.window!!.decorView.texts() }; d != null }
    return d!!
}

/** The shown alert dialog holding the text [title]. */
fun alert(title: String) = dialog(title) as AlertDialog

/** The items offered by the list dialog [title]. */
fun items(title: String) = alert(title).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

/** Picks [item] (or, when [prefix], the first item starting with it) from the list dialog [title]; gives the items offered. */
fun choose(title: String, item: String, prefix: Boolean = false): List<String> {
    val d = alert(title)
    val items = d.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    val i = items.indexOfFirst { it == item || prefix && it.startsWith(item) }
    assertTrue("$item in $items", i >= 0)
    d.listView.performItemClick(null, i, i.toLong())
    return items
}

/** Puts [text] (if given) in the first text field of the dialog [title] and presses its positive button. */
fun answer(title: String, text: String? = null) = alert(title).run {
    if (text != null) window!!.decorView.all().filterIsInstance<EditText>().first().setText(text)
    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

/** Types [text] into the text field labelled [label] under [v]. */
fun type(v: View, label: String, text: String) = (v.find(label) as EditText).setText(text)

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

    /** Enters [room] and keeps its presence as a phone in the room does, every 5 s, until the relay refuses it. */
    fun stayIn(room: String) {
        call("POST", "/v1/rooms/$room/presence")
        fixedRateTimer(daemon = true, initialDelay = 5_000, period = 5_000) {
            runCatching { call("POST", "/v1/rooms/$room/presence") }.onFailure { cancel() }
        }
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
    /** MainActivity's controller; [act] follows it when the activity is recreated (a theme change). */
    lateinit var controller: ActivityController<MainActivity>
    val act: MainActivity get() = controller.get()
    /** MainActivity's whole window, dialogs aside. */
    val root get() = act.window.decorView
    /** The texts Core has spoken since [collectSpoken]. */
    val said = ArrayList<String>()
    /** The app's own account id. */
    val me get() = Core.me.value!!.id
    /** The main looper's shadow, to move its clock by hand. */
    val main get() = shadowOf(Looper.getMainLooper())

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
            // A new process has its gates open: one held by a coroutine whose resumption Robolectric dropped
            // with the last test's looper is opened here.
            Core::class.java.declaredFields.filter { Mutex::class.java.isAssignableFrom(it.type) }.forEach {
                val gate = it.apply { isAccessible = true }.get(null) as Mutex
                if (gate.isLocked) gate.unlock()
            }
        }
        Core.init(app)
    }

    /**
     * Ends the session's loops and lets the coroutines of Core and of the screens (the activity's scope) finish
     * their cancellation, so none is left holding one of Core's gates (refreshGate, dmStateGate) into the next test.
     */
    @After
    fun stopRelay() {
        Core.sessionGen++
        relay.stop()
        val screens = if (::controller.isInitialized) screenJobs() else emptySet()
        val jobs = Core.scope.coroutineContext[Job]?.children?.toList().orEmpty() + screens
        jobs.forEach { it.cancel() }
        runCatching { waitFor(5_000) { jobs.all { it.isCompleted } } }
    }

    /** The coroutines running on MainActivity's scope (the screens' work), to see which an action launched. */
    fun screenJobs() = act.lifecycleScope.coroutineContext.job.children.toSet()

    /** Registers and logs in the app's own account through Core, as the login screen does. */
    fun signIn(email: String = "ana@exemplo.com", username: String = "ana", password: String = "segredo1") {
        await { Core.api.register(email, username, password) }
        await { Core.login(email, password, true) }
    }

    /** Signs in as [signIn] does and gives bia, a friend of the app's account. */
    fun signInWithBia(): Peer { signIn(); return Peer(relay, "bia@exemplo.com", "bia").also(::befriend) }

    /** Makes the app's account and [peer] friends: a request from the app, accepted by the peer. */
    fun befriend(peer: Peer) {
        await { Core.friendship("send", peer.id) }
        peer.call("POST", "/v1/friends/requests/${Core.me.value!!.id}/accept", JSONObject())
        await { Core.loadContacts() }
    }

    /** The reasons of every logout from now on (null for the user's own). */
    fun loggedOutReasons() = mutableListOf<String?>().also { l -> Core.scope.launch { Core.loggedOut.collect { l.add(it) } } }

    /** Collects every text Core speaks from now on into [said]. */
    fun collectSpoken() { Core.scope.launch { Core.spoken.collect { said += it.text } } }

    /** Starts MainActivity as [act] and waits for its signed-in tabs. */
    fun launchMainActivity(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { runCatching { act.messages }.isSuccess }
        return act
    }

    /** Presses the key [code] with the modifiers [meta] (Alt+digit changes tab) on [act]. */
    fun key(code: Int, meta: Int = 0, time: Long = 0) = act.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0, meta))

    /** Clicks the view labelled [label] on [act], once it is there. */
    fun press(label: String) = waitFor { root.find(label)?.performClick() != null }

    /** Answers the document picker (open or save) the app launched, as the system would; gives the app's request. */
    fun pickerReturns(uri: Uri): Intent {
        var req: ShadowActivity.IntentForResult? = null
        waitFor { req = shadowOf(act).nextStartedActivityForResult; req != null }
        shadowOf(act).receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(uri))
        return req!!.intent
    }
}
