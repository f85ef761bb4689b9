package tech.dorravik.gstalk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.tabs.TabLayout
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** Tela única do app: entrada (login e cadastro) e as cinco abas, com a barra de chamada. */
class MainActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    /** Collectors of the main view's screens; cancelled when the main view is left. */
    private var screenScope: CoroutineScope? = null
    private var tabs: TabLayout? = null
    private val pages = ArrayList<View>()
    private var tab = 0
    private var pttKeyHeld = false
    lateinit var messages: MessagesScreen
    lateinit var callBar: CallBar
    var updateOffered: String? = null

    /** Asks one runtime permission and runs the waiting block only once it is granted. */
    private inner class Gate(private val permission: String, private val refused: String) {
        private var pending: (() -> Unit)? = null
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val block = pending
            pending = null
            if (granted) block?.invoke() else Core.say(refused, true)
        }

        fun run(block: () -> Unit) {
            if (ContextCompat.checkSelfPermission(this@MainActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                block()
            } else {
                pending = block
                launcher.launch(permission)
            }
        }
    }

    private val mic = Gate(Manifest.permission.RECORD_AUDIO, "Sem permissão do microfone.")
    private val camera = Gate(Manifest.permission.CAMERA, "Sem permissão da câmera.")
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private var onFile: ((Uri, String, Long, String) -> Unit)? = null
    private var fileOptional = false
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val done = onFile
        onFile = null
        if (uri == null) {
            if (!fileOptional) Core.say("Nenhum arquivo escolhido.")
            return@registerForActivityResult
        }
        val (name, size) = describe(uri)
        done?.invoke(uri, name, size, contentResolver.getType(uri) ?: "application/octet-stream")
    }

    private var onAudio: ((Uri, String) -> Unit)? = null
    private val audioPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val done = onAudio
        onAudio = null
        if (uri != null) done?.invoke(uri, describe(uri).first)
    }

    private var onSave: ((Uri) -> Unit)? = null
    private var saveMime = "*/*"
    private val saver = registerForActivityResult(object : ActivityResultContracts.CreateDocument("*/*") {
        // The contract's type is fixed when registered, so each request sets its own here.
        override fun createIntent(context: Context, input: String): Intent =
            super.createIntent(context, input).setType(saveMime)
    }) { uri ->
        val done = onSave
        onSave = null
        if (uri != null) done?.invoke(uri)
    }

    override fun attachBaseContext(newBase: Context) {
        // Prefs.fontScale (100-200 %) multiplies the system font scale for all text of this activity.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = config.fontScale * Prefs(newBase).fontScale / 100f
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Core.init(applicationContext)
        setTheme(Appearance.theme(Core.prefs))
        super.onCreate(savedInstanceState)
        tab = savedInstanceState?.getInt("aba") ?: 0
        updateOffered = savedInstanceState?.getString("oferecida")
        root = FrameLayout(this).apply { setBackgroundColor(Appearance.palette(this@MainActivity).background) }
        setContentView(root)
        Appearance.watch(root)

        lifecycleScope.launch { SpokenCollectionCoroutine(this@MainActivity).run() }
        lifecycleScope.launch { Core.loggedOut.collect(LoginStateCollector(this@MainActivity)) }
        lifecycleScope.launch { Core.updateRequired.collect(UpdateCollector(this@MainActivity)) }

        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifications.launch(Manifest.permission.POST_NOTIFICATIONS)

        lifecycleScope.launch {
            val resumed = try { Core.resume() } catch (e: Exception) { false }
            if (resumed) showMain() else showLogin()
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        // Each extra is taken off once handled, so a recreated activity does not act on it again.
        intent.getStringExtra(EXTRA_CONTACT)?.let { id ->
            intent.removeExtra(EXTRA_CONTACT)
            lifecycleScope.launch { OpenContactCoroutine(id, this@MainActivity).run() }
        }
        if (intent.hasExtra(EXTRA_CALL)) {
            intent.removeExtra(EXTRA_CALL)
            if (screenScope != null && Core.call.value != null) callBar.focus()
        }
    }

    override fun onStart() {
        super.onStart()
        Core.foreground = true
        // Back in the foreground, a conversation already on screen counts as read.
        if (Core.messagesVisible) Core.onMessagesShown()
    }

    override fun onStop() {
        Core.foreground = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("aba", tab)
        outState.putString("oferecida", updateOffered)
    }

    override fun onDestroy() {
        if (screenScope != null) callBar.dispose()
        super.onDestroy()
    }

    // ---------------- Helpers called by the screens ----------------

    fun lifecycleScopeLaunch(block: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(block = block)
    }

    fun lifecycleScopeLaunchJob(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(block = block)

    /** Collects on the main thread, for as long as the current main view (or the activity) lives. */
    fun <T> collect(flow: Flow<T>, block: (T) -> Unit) {
        (screenScope ?: lifecycleScope).launch { flow.collectValues(block) }
    }

    fun withMic(block: () -> Unit) = mic.run(block)

    fun withCamera(block: () -> Unit) = camera.run(block)

    /** [optional]: cancelling the picker is silent instead of announced. */
    fun pickFile(types: Array<String>, optional: Boolean = false, onPicked: (Uri, String, Long, String) -> Unit) {
        onFile = onPicked
        fileOptional = optional
        filePicker.launch(types)
    }

    fun pickAudio(onPicked: (Uri, String) -> Unit) {
        onAudio = onPicked
        audioPicker.launch(arrayOf("audio/*"))
    }

    fun saveFile(name: String, mime: String, onUri: (Uri) -> Unit) {
        onSave = onUri
        saveMime = mime
        saver.launch(name)
    }

    private fun describe(uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: "arquivo"
        var size = -1L
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                if (!c.isNull(0)) name = c.getString(0)
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        return name to size
    }

    fun openConversation(profile: Profile) {
        selectTab(TAB_MESSAGES)
        lifecycleScope.launch {
            try {
                OpenConversationCoroutine(profile).run()
            } catch (e: Exception) {
                Core.sounds.play("error")
                Core.say("Não foi possível abrir a conversa: ${e.message}", true)
            }
        }
    }

    /** Hands every phrase of Core.say to the screen reader; the app's own voice is Speech. */
    fun speak(text: String, important: Boolean) {
        root.announceForAccessibility(text)
    }

    fun checkUpdate(manual: Boolean, required: Boolean) {
        lifecycleScope.launch { runCheckUpdate(manual, required) }
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    fun newer(latest: String?, current: String): Boolean {
        if (latest.isNullOrBlank()) return false
        fun parts(v: String) = v.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val a = parts(latest)
        val b = parts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** The APK goes to cache/atualizacao, the directory res/xml/arquivos shares. */
    fun download(info: ClientVersion) {
        lifecycleScope.launch { runDownload(info, File(File(cacheDir, "atualizacao"), "gstalk.apk")) }
    }

    // ---------------- Login ----------------

    private fun leaveMain() {
        screenScope?.cancel()
        if (screenScope != null) callBar.dispose()
        screenScope = null
        tabs = null
        pages.clear()
        pttKeyHeld = false
    }

    fun showLogin() {
        leaveMain()
        tab = 0
        val box = Ui.vertical(this, 16)
        val loginPanel = Ui.vertical(this, 0)
        val registerPanel = Ui.vertical(this, 0).apply { visibility = View.GONE }
        box.addView(loginPanel)
        box.addView(registerPanel)

        loginPanel.addView(Ui.heading(this, "Entrar no GS Talk"))
        val (emailLayout, email) = Ui.input(this, "E-mail", email = true)
        email.setText(Core.prefs.lastEmail.orEmpty())
        val (passwordLayout, password) = Ui.input(this, "Senha", password = true)
        val remember = MaterialCheckBox(this).apply {
            text = "Manter conectado neste celular"
            isChecked = Core.prefs.rememberLogin
            minHeight = Ui.dp(this@MainActivity, 48)
        }
        val status = Ui.text(this, "").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        lateinit var enter: MaterialButton
        enter = Ui.button(this, "Entrar") {
            val e = email.text?.toString().orEmpty().trim()
            val p = password.text?.toString().orEmpty()
            status.text = "Entrando..."
            enter.isEnabled = false
            lifecycleScope.launch { LoginCoroutine(e, p, remember, this@MainActivity, status, enter).run() }
        }
        loginPanel.addView(emailLayout)
        loginPanel.addView(passwordLayout)
        loginPanel.addView(remember)
        loginPanel.addView(Ui.full(enter, Ui.dp(this, 8)))
        loginPanel.addView(status)
        loginPanel.addView(Ui.full(Ui.button(this, "Esqueci minha senha") {
            val e = email.text?.toString().orEmpty().trim()
            lifecycleScope.launch { ForgotPasswordCoroutine(this@MainActivity, e).run() }
        }, Ui.dp(this, 8)))
        loginPanel.addView(Ui.full(Ui.button(this, "Criar conta") {
            loginPanel.visibility = View.GONE
            registerPanel.visibility = View.VISIBLE
        }, Ui.dp(this, 8)))

        registerPanel.addView(Ui.heading(this, "Criar conta"))
        val (newEmailLayout, newEmail) = Ui.input(this, "E-mail", email = true)
        val (userLayout, user) = Ui.input(this, "Nome de usuário")
        val (newPasswordLayout, newPassword) = Ui.input(this, "Senha", password = true)
        registerPanel.addView(newEmailLayout)
        registerPanel.addView(userLayout)
        registerPanel.addView(newPasswordLayout)
        registerPanel.addView(Ui.full(Ui.button(this, "Criar conta e entrar") {
            val e = newEmail.text?.toString().orEmpty().trim()
            val p = newPassword.text?.toString().orEmpty()
            lifecycleScope.launch { RegisterCoroutine(e, user, p, this@MainActivity).run() }
        }, Ui.dp(this, 8)))
        registerPanel.addView(Ui.full(Ui.button(this, "Voltar para entrar") {
            registerPanel.visibility = View.GONE
            loginPanel.visibility = View.VISIBLE
        }, Ui.dp(this, 8)))

        setPage(ScrollView(this).apply { addView(box) })
    }

    // ---------------- Main view ----------------

    fun showMain() {
        leaveMain()
        screenScope = CoroutineScope(lifecycleScope.coroutineContext + SupervisorJob(lifecycleScope.coroutineContext.job))
        // The screens register their collectors in their constructors, so they are built after
        // screenScope is set and die with it.
        callBar = CallBar(this)
        messages = MessagesScreen(this)
        pages += RoomsScreen(this).view
        pages += messages.view
        pages += PttScreen(this).view
        pages += ProfileScreen(this).view
        pages += SettingsScreen(this).view

        val palette = Appearance.palette(this)
        val bar = TabLayout(this).apply {
            tabMode = TabLayout.MODE_FIXED
            tabGravity = TabLayout.GRAVITY_FILL
            setBackgroundColor(palette.surface)
            setSelectedTabIndicatorColor(palette.accent)
            setTabTextColors(palette.muted, palette.accent)
            tabIconTint = android.content.res.ColorStateList.valueOf(palette.text)
            TAB_ICONS.indices.forEach { i -> addTab(newTab().setIcon(TAB_ICONS[i]).setText(TAB_LABELS[i]), false) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(t: TabLayout.Tab) = showTab(t.position)
                override fun onTabUnselected(t: TabLayout.Tab) {}
                override fun onTabReselected(t: TabLayout.Tab) {}
            })
        }
        tabs = bar
        val content = FrameLayout(this)
        pages.forEach { content.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        val main = Ui.vertical(this, 0)
        main.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        main.addView(callBar.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        main.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setPage(main)
        bar.getTabAt(tab)?.select()
        showTab(tab)
        // Automatic check: each new version is offered once (see runCheckUpdate).
        checkUpdate(false, false)
    }

    private fun setPage(v: View) {
        root.removeAllViews()
        root.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun showTab(i: Int) {
        tab = i
        // MessagesScreen sets Core.messagesVisible itself from whether its conversation is shown.
        pages.forEachIndexed { index, page -> page.visibility = if (index == i) View.VISIBLE else View.GONE }
    }

    private fun selectTab(i: Int) {
        val bar = tabs
        if (bar == null) tab = i else bar.getTabAt(i)?.select()
    }

    // ---------------- Keyboard ----------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (screenScope != null && (EffectsUi.handleShortcut(this, event) || handleKey(event))) return true
        return super.dispatchKeyEvent(event)
    }

    private fun handleKey(e: KeyEvent): Boolean {
        val code = e.keyCode
        // PTT key: hold F9 or Ctrl+Shift+Space on the PTT tab. The release counts even when the
        // modifiers were let go first.
        if (e.action == KeyEvent.ACTION_UP && pttKeyHeld && (code == KeyEvent.KEYCODE_F9 || code == KeyEvent.KEYCODE_SPACE)) {
            pttKeyHeld = false
            lifecycleScope.launch { releasePttKey() }
            return true
        }
        val pttKey = code == KeyEvent.KEYCODE_F9 ||
            (code == KeyEvent.KEYCODE_SPACE && e.isCtrlPressed && e.isShiftPressed)
        if (pttKey && tab == TAB_PTT && e.action == KeyEvent.ACTION_DOWN) {
            if (e.repeatCount == 0) {
                pttKeyHeld = true
                withMic { if (pttKeyHeld) lifecycleScope.launch { startPttKey() } }
            }
            return true
        }
        if (e.action != KeyEvent.ACTION_DOWN) return false
        if (e.repeatCount > 0) return false
        val alt = e.isAltPressed && !e.isCtrlPressed
        val ctrl = e.isCtrlPressed && !e.isAltPressed
        when {
            alt && code in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_5 -> {
                val i = code - KeyEvent.KEYCODE_1
                selectTab(i)
                Core.say(TAB_LABELS[i])
            }
            ctrl && code == KeyEvent.KEYCODE_M -> withMic { lifecycleScope.launch { toggleMicKey() } }
            ctrl && code == KeyEvent.KEYCODE_R ->
                if (Core.recording.value) lifecycleScope.launch { stopRecordingAction() }
                else withMic { Core.startRecording() }
            alt && code == KeyEvent.KEYCODE_A -> {
                val c = Core.call.value
                if (c == null) Core.say("Nenhuma chamada.")
                else if (c.state == "ringing" && c.calleeId == Core.me.value?.id) withMic {
                    if (c.video) withCamera { Core.acceptCall() } else Core.acceptCall()
                } else callBar.focus()
            }
            alt && code == KeyEvent.KEYCODE_D ->
                if (Core.call.value != null) Core.declineOrEndCall() else Core.say("Nenhuma chamada.")
            alt && code == KeyEvent.KEYCODE_R -> lifecycleScope.launch { repeatLastAudioKey() }
            alt && code == KeyEvent.KEYCODE_H -> AdvancedUi.help(this)
            code == KeyEvent.KEYCODE_F1 -> AdvancedUi.ping(this)
            code == KeyEvent.KEYCODE_F3 -> AdvancedUi.notices(this)
            code == KeyEvent.KEYCODE_F5 -> AdvancedUi.admin(this)
            code == KeyEvent.KEYCODE_ESCAPE -> when {
                Core.pttTransmitting.value || Core.pttWaiting.value -> {
                    pttKeyHeld = false
                    lifecycleScope.launch { ReleasePttCoroutine().run() }
                }
                Core.recording.value -> Core.cancelRecording()
                else -> return false
            }
            else -> return false
        }
        return true
    }

    companion object {
        const val EXTRA_CONTACT = "tech.dorravik.gstalk.CONTACT"
        const val EXTRA_CALL = "tech.dorravik.gstalk.CALL"
        private const val TAB_MESSAGES = 1
        private const val TAB_PTT = 2
        private val TAB_ICONS = intArrayOf(
            R.drawable.ic_aba_salas, R.drawable.ic_aba_mensagens, R.drawable.ic_aba_ptt,
            R.drawable.ic_aba_perfil, R.drawable.ic_aba_config,
        )
        private val TAB_LABELS = listOf("Salas", "Mensagens", "PTT", "Perfil", "Configurações")
    }
}
