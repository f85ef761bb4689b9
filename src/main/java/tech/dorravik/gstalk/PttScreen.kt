/*
 * Builds the private push-to-talk screen, with a chosen-contact line, one talk button, a status
 * line and a contact list. It subscribes to shared Core flows for contacts, the chosen contact,
 * transmitting, waiting and incoming speaker, and re-renders the list or labels whenever one
 * emits. Picking a contact releases any current transmission before storing and preparing the new
 * contact. The button supports both hold-to-talk and tap-to-toggle, and toggleMode decides which
 * release hint appears.
 */
package tech.dorravik.gstalk

import android.view.MotionEvent
import android.widget.LinearLayout
import androidx.core.view.ViewCompat

/** Push-to-Talk privado, um contato por vez. */
class PttScreen(private val act: MainActivity) {

    val view: LinearLayout = Ui.vertical(act)
    private val chosen = Ui.text(act, "Nenhum contato escolhido.", 17f)
    private val pttButton = Ui.button(act,
        "Pressione para falar no privado (PTT)") {}.apply { isSoundEffectsEnabled = false }
    private val status = Ui.text(act, "")

    /**
     * Each row's text depends on the chosen PTT contact, so the list is also refreshed when
     * pttContact changes, not only when contacts change.
     */
    private val adapter = TextListAdapter<Profile>(
        describe = { p ->
            "${p.label}${if (p.online) ", online" else ", offline"}" +
            (if (Core.pttContact.value?.id == p.id) ", escolhido para o PTT" else "")
        },
        onClick = { p -> choose(p) },
        clickLabel = "escolher para o PTT")

    private val list = Ui.list(act).apply { adapter = this@PttScreen.adapter }

    init {
        view.addView(Ui.heading(act, "Push to Talk"))
        view.addView(chosen); view.addView(Ui.full(pttButton, Ui.dp(act, 6)))
        view.addView(status)
        view.addView(Ui.text(act, "Contatos", 18f).apply { ViewCompat.setAccessibilityHeading(this, true) })
        // A zero height with weight 1 lets the list fill whatever vertical space the fixed
        // controls leave.
        view.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setupPtt()
        act.collect(Core.contacts) { refresh() }
        act.collect(Core.pttContact) {
            chosen.text = if (it == null) "Nenhum contato escolhido. Toque num contato da lista."
            else "Contato do PTT: ${it.label}."
            refresh(); updateUi()
        }
        act.collect(Core.pttTransmitting) { updateUi() }
        act.collect(Core.pttWaiting) { updateUi() }
        act.collect(Core.pttIncomingFrom) { updateUi() }
    }

    private fun refresh() {
        val mine = Core.me.value?.id
        // Drops the user's own profile, then puts online contacts first and sorts by label
        // ignoring case; for example, Ana offline, bob online and Carl online become bob, Carl,
        // Ana.
        adapter.items = (Core.contacts.value.filter { it.id != mine }
            .sortedWith(compareByDescending<Profile> { it.online }
                .thenBy { it.label.lowercase() }))
    }

    private fun choose(p: Profile) {
        // Everything after withMic runs in one coroutine, so the release, assignment, announcement
        // and preparation happen in that order.
        act.withMic { act.lifecycleScopeLaunch {
            // Parar o PTT antes de trocar o contato.
            Core.releasePtt()
            Core.pttContact.value = p
            Core.say("Contato do PTT: ${p.label}.")
            Core.preparePtt()
        }}
    }

    // Toque curto alterna o PTT; segurar fala enquanto pressionado.
    private var toggleMode = false

    private fun setupPtt() {
        // Captured by the listener: if the finger lifts before the withMic callback runs, holding
        // is already false and no transmission starts.
        var holding = false
        pttButton.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                // Pressing resets toggleMode, so a hold shows the "release to end" hint.
                MotionEvent.ACTION_DOWN -> { holding = true; toggleMode = false
                    act.withMic { if (holding) act.lifecycleScopeLaunch { Core.startPtt() } } }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    holding = false; act.lifecycleScopeLaunch { Core.releasePtt() } }
            }
            // Returning true consumes every touch, so the view's own click handling never runs
            // from touches; the click listener is reached only through performClick, such as
            // accessibility activation.
            true
        }
        pttButton.setOnClickListener {
            // Clique alterna: encerra se ja transmite ou aguarda a vez, senao inicia no modo toggle.
            if (Core.pttTransmitting.value || Core.pttWaiting.value) {
                act.lifecycleScopeLaunch { Core.releasePtt() }
            } else {
                act.withMic { toggleMode = true
                    act.lifecycleScopeLaunch { Core.startPtt() } }
            }
        }
        Ui.describeActions(pttButton, "iniciar ou encerrar o PTT privado", null)
        // Sets the initial labels before any flow has emitted.
        updateUi()
    }

    private fun updateUi() {
        val tx = Core.pttTransmitting.value
        val how = if (toggleMode) "pressione novamente para encerrar" else "solte para encerrar"
        pttButton.text = when {
            tx -> "Transmitindo PTT privado: $how"
            Core.pttWaiting.value -> "Aguardando vez no PTT privado: $how"
            else -> "Pressione para falar no privado (PTT)"
        }
        val from = Core.pttIncomingFrom.value
        // Checks are ordered by priority: with an incoming speaker and no chosen contact, the
        // listening message wins.
        status.text = when {
            tx -> "Transmitindo PTT privado para ${Core.pttContact.value?.label ?: "o contato"}."
            Core.pttWaiting.value ->
                if (toggleMode) "Aguardando sua vez. Pressione novamente para cancelar."
                else "Aguardando sua vez. Continue segurando para falar, ou solte para cancelar."
            from != null -> "Ouvindo PTT privado ao vivo de $from."
            Core.pttContact.value == null -> "PTT privado: escolha um contato."
            else -> "PTT privado: livre."
        }
    }
}
