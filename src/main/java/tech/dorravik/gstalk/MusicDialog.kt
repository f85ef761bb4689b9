/*
 * Shows one room's music state and lets the user change playback, volume and radio, search for
 * tracks or playlists, and choose how a result is played. show() opens the dialog, fetches once at
 * once, and then starts two jobs: one refetches on each Core.musicChanged emission, the other
 * polls on a timer. Dismissing the dialog cancels both jobs. Each fetch or command reply goes
 * through accept(), which keeps the newest RoomMusic as state and rewrites the labels. send()
 * needs that state first, because it copies the state's revision into every command except
 * "enqueue", and it lets only one command run at a time.
 */
package tech.dorravik.gstalk

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar

import androidx.core.view.ViewCompat

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * Dialog for controlling and searching a room's YouTube music.
 */
class MusicDialog(private val act: MainActivity, private val room: Room) {
    private val ctx = act
    private val dialog = Dialog(act, R.style.Theme_GSTalk)
    private val box = Ui.vertical(act)
    /**
     * Stays null until the first successful fetch, and send() returns early while it is null, so
     * no control does anything before the room's music has loaded.
     */
    private var state: RoomMusic? = null
    private var watchJob: Job? = null
    private var pollJob: Job? = null

    private val now = Ui.text(act, "Carregando a música da sala...", 17f)
    private val feedback = Ui.text(act, "").apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val queueText = Ui.text(act, "")
    private val pauseButton = Ui.button(act, "Pausar") {
        // Chooses the action from the last known state: "resume" when it is paused, otherwise
        // "pause". accept() keeps the button label matching.
        send(if (state?.paused == true) "resume" else "pause")
    }
    private val radioButton = Ui.button(act, "Rádio desta música") {
        // Sends the opposite of the current radio flag, so the button works as a toggle.
        send("radio", enabled = state?.radio != true)
    }
    private val volumeLabel = Ui.text(act, "Volume da sala: 100%")
    /**
     * Moving the bar only updates the label; the room volume changes only when "Aplicar volume"
     * sends the current progress.
     */
    private val volume = SeekBar(act).apply {
        max = 100
        progress = 100
        contentDescription = "Volume da sala"
        minimumHeight = Ui.dp(act, 48)
    }
    private val query = Ui.input(act, "Música, artista ou link do YouTube")
    /**
     * Either "music" or "playlist". It is passed to searchMusic and switched by modeButton's
     * listener in init.
     */
    private var mode = "music"
    /**
     * The empty handler is replaced in init by a listener that switches mode and rewrites this
     * button's text.
     */
    private val modeButton = Ui.button(act, "Pesquisar por: Música") {}
    private val resultsAdapter = TextListAdapter<MusicTrack>(
        describe = { it.display },
        onClick = { trackOptions(it) },
        clickLabel = "opções da faixa"
    )
    private val results = Ui.list(act).apply {
        adapter = resultsAdapter
        // The list sits inside the dialog's ScrollView, so the outer view does the scrolling.
        isNestedScrollingEnabled = false
    }
    /**
     * True while a changeMusic request is running. Further send() calls are dropped until it
     * clears.
     */
    private var sending = false

    init {
        box.addView(Ui.heading(act, "Música do YouTube — sala ${room.title}"))
        box.addView(now)
        box.addView(feedback)

        box.addView(Ui.row(act,
            Ui.weighted(Ui.button(act, "Anterior") { send("previous") }, 1f, Ui.dp(act, 4)),
            Ui.weighted(pauseButton, 1f, Ui.dp(act, 4)),
            Ui.weighted(Ui.button(act, "Próximo") { send("skip") }, 1f)
        ))

        box.addView(Ui.row(act,
            Ui.weighted(Ui.button(act, "Parar na sala") { send("stop") }, 1f, Ui.dp(act, 4)),
            Ui.weighted(radioButton, 1f)
        ))

        box.addView(volumeLabel)
        box.addView(volume)
        box.addView(Ui.full(Ui.button(act, "Aplicar volume") { send("volume", volume = volume.progress) }))
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                volumeLabel.text = "Volume da sala: $progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        box.addView(Ui.heading(act, "Pesquisar", 19f))
        box.addView(query.first)
        modeButton.setOnClickListener {
            mode = if (mode == "music") "playlist" else "music"
            modeButton.text = if (mode == "music") "Pesquisar por: Música" else "Pesquisar por: Playlist"
        }
        box.addView(Ui.row(act,
            Ui.weighted(modeButton, 1f, Ui.dp(act, 4)),
            Ui.weighted(Ui.button(act, "Pesquisar") { search() }, 1f)
        ))
        box.addView(Ui.text(act, "Resultados do YouTube", 18f).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        })
        box.addView(results, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        box.addView(Ui.heading(act, "Fila", 19f))
        box.addView(queueText)
        box.addView(Ui.full(Ui.button(act, "Fechar (a música continua)") { dialog.dismiss() }, Ui.dp(act, 12)))

        dialog.setContentView(ScrollView(act).apply { addView(box) })
        // Only the update jobs stop here. Music in the room keeps playing, as the close button
        // says.
        dialog.setOnDismissListener {
            watchJob?.cancel()
            pollJob?.cancel()
        }
    }

    fun show() {
        dialog.show()
        // The first data is loaded at once instead of waiting for the first poll delay.
        refresh()
        watchJob = ctx.lifecycleScopeLaunchJob {
            Core.musicChanged.collect { refresh() }
        }
        pollJob = ctx.lifecycleScopeLaunchJob {
            while (isActive) {
                // Poll rarely while realtime updates are connected.
                delay(if (Core.realtimeConnected.value) 30_000L else 2_000L)
                refresh()
            }
        }
    }

    private fun refresh() {
        act.lifecycleScopeLaunch {
            try {
                accept(Core.api.roomMusic(room.id))
            } catch (e: Exception) {
                // A 404 is read as the server lacking the music endpoint. On any failure only the
                // status line changes, and the previous state stays.
                now.text = if ((e as? ApiException)?.status == 404) {
                    "Este servidor ainda não oferece Música do YouTube."
                } else {
                    "Falha ao comunicar com a música da sala."
                }
            }
        }
    }

    private fun accept(value: RoomMusic) {
        // The previous value is kept only to detect a volume change below.
        val previous = state
        state = value
        now.text = when {
            !value.configured -> "A música do YouTube não está configurada neste servidor."
            value.current == null -> "Nada tocando na sala."
            value.loading -> "Preparando: ${value.current.display}"
            value.paused -> "Pausado: ${value.current.display}"
            else -> "Tocando: ${value.current.display}"
        }
        // Only a non-blank error replaces the feedback text. Otherwise the earlier message stays.
        value.playbackError?.takeIf { it.isNotBlank() }?.let { feedback.text = it }
        pauseButton.text = if (value.paused) "Continuar" else "Pausar"
        radioButton.text = if (value.radio) "Desligar rádio" else "Rádio desta música"
        // The slider is synced only on the first load or when the server's volume changes, so a
        // polled refresh does not undo a drag that has not been applied yet.
        if (previous == null || previous.volume != value.volume) {
            volume.progress = value.volume
            volumeLabel.text = "Volume da sala: ${value.volume}%"
        }
        // Items are numbered from 1. For example, a queue of A and B shows "1. A" and "2. B" on
        // separate lines.
        queueText.text = if (value.queue.isEmpty()) "Fila vazia."
        else value.queue.mapIndexed { index, item -> "${index + 1}. ${item.display}" }.joinToString("\n")
    }

    private fun search() {
        val raw = query.second.text?.toString()?.trim().orEmpty()
        // After trimming, blank input shows a prompt and sends no request.
        if (raw.isEmpty()) {
            feedback.text = "Digite o que quer ouvir."
            return
        }
        feedback.text = "Pesquisando..."
        act.lifecycleScopeLaunch {
            try {
                val items = Core.api.searchMusic(room.id, raw, mode)
                // The list is replaced even when empty, which clears the previous results.
                resultsAdapter.items = items
                feedback.text = when {
                    items.isEmpty() && mode == "playlist" -> "Nenhuma playlist encontrada."
                    items.isEmpty() -> "Nenhuma faixa disponível para reprodução."
                    else -> "${items.size} resultados. Toque num resultado para escolher como tocar."
                }
            } catch (e: Exception) {
                feedback.text = e.message ?: "Falha na pesquisa."
            }
        }
    }

    private fun trackOptions(track: MusicTrack) {
        Ui.choose(ctx, track.display, listOf(
            "Tocar agora",
            "Tocar em seguida",
            "Adicionar à fila",
            "Tocar agora e iniciar rádio"
        )) { position ->
            val action = listOf("play_now", "play_next", "enqueue", "play_radio")[position]
            send(action, videoId = track.videoId, playlistId = track.playlistId)
        }
    }

    private fun send(
        action: String,
        videoId: String? = null,
        volume: Int? = null,
        enabled: Boolean? = null,
        playlistId: String? = null
    ) {
        // The call is dropped without notice when no state has loaded or another command is still
        // running.
        val current = state ?: return
        if (sending) return
        sending = true
        val payload = JSONObject().put("action", action)
        // Every action except "enqueue" carries the state's revision. A 409 reply is handled below
        // by reloading the state.
        if (action != "enqueue") payload.put("revision", current.revision)
        if (!videoId.isNullOrEmpty()) payload.put("video_id", videoId)
        if (!playlistId.isNullOrEmpty()) payload.put("playlist_id", playlistId)
        if (volume != null) payload.put("volume", volume)
        if (enabled != null) payload.put("enabled", enabled)
        // A playlist id takes priority over a video id for the progress message.
        feedback.text = when {
            playlistId != null -> "Carregando a playlist inteira..."
            videoId != null -> "Preparando a reprodução..."
            else -> "Enviando..."
        }
        act.lifecycleScopeLaunch {
            try {
                val updated = Core.api.changeMusic(room.id, payload)
                accept(updated)
                // The success text is written only when there is no playback error, so the error
                // that accept() showed is not overwritten.
                if (updated.playbackError.isNullOrBlank()) {
                    feedback.text = when {
                        action == "enqueue" || action == "play_next" ->
                            if (playlistId != null) "Playlist adicionada à reprodução da sala."
                            else "Faixa adicionada à reprodução da sala."
                        else -> "Reprodução da sala atualizada."
                    }
                }
            } catch (e: Exception) {
                feedback.text = e.message ?: "Falha ao comunicar com o servidor de música da sala."
                // On a 409 the current state and revision are fetched again, so the user can retry
                // against fresh data.
                if ((e as? ApiException)?.status == 409) refresh()
            } finally {
                // This runs on failure too, so one failed command does not lock every control.
                sending = false
            }
        }
    }
}
