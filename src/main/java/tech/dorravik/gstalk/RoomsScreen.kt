/*
 * Builds a two-panel rooms screen: a lobby listing rooms, and an in-room view with microphone,
 * roster, message feed and composer. The init block stacks both panels into `view` and subscribes
 * to Core's rooms, joined-room, feed, microphone and roster flows, each updating its own widgets.
 * render picks the visible panel from whether a room is joined and the showListWhileInRoom flag.
 * Room actions (enter, create, options, audio, people) open dialogs and run the matching Core call
 * in the activity's coroutine scope; entering and the mic toggle first pass through act.withMic.
 */
package tech.dorravik.gstalk

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Lobby of rooms plus the in-room view.
 */
class RoomsScreen(private val act: MainActivity) {

    private val ctx = act
    val view = Ui.vertical(act)

    // -------- lobby --------
    private val listPanel = Ui.vertical(act, 0)
    /**
     * A tap enters the room and a long press opens its options menu; describeRoom builds the text
     * each row is read with.
     */
    private val roomsAdapter = TextListAdapter<Room>(
        describe = { describeRoom(it) },
        onClick = { enter(it) },
        clickLabel = "entrar na sala",
        onLong = { roomOptions(it) },
        longLabel = "opções da sala",
    )
    private val roomsList = Ui.list(act).apply { adapter = roomsAdapter }
    private val emptyText = Ui.text(act, "Nenhuma sala criada ainda.")

    // -------- room --------
    private val roomPanel = Ui.vertical(act, 0)
    private val roomTitle = Ui.heading(act, "Sala")
    private val rosterText = Ui.text(act, "")
    private val micButton = Ui.button(act, "Abrir microfone") {
        // The button text and description change only when Core.voice.micOn emits, not here.
        act.withMic { act.lifecycleScopeLaunch { Core.toggleMic() } }
    }
    /**
     * Tapping an audio item in the feed plays it through Core.playAudio.
     */
    private val feedAdapter = FeedAdapter({ act.lifecycleScopeLaunch { Core.playAudio(it) } })
    private val feedList = Ui.list(act).apply { adapter = feedAdapter }
    /**
     * The composer is cleared only when sendRoomText returns true, so a failed send keeps the
     * typed text.
     */
    private val composer: Composer = Composer(act, "Mensagem para a sala") { text ->
        act.lifecycleScopeLaunch { if (Core.sendRoomText(text)) composerClear() }
    }

    /** True while the person chose to look at the room list from inside a room. */
    private var showListWhileInRoom = false

    init {
        view.addView(Ui.heading(act, "Salas"))

        val topRow = Ui.row(
            act,
            Ui.weighted(Ui.button(act, "Criar sala") { createRoom() }, 1f, Ui.dp(act, 6)),
            Ui.weighted(Ui.button(act, "Atualizar lista") {
                act.lifecycleScopeLaunch {
                    try {
                        Core.loadRooms()
                        // Only reached if loadRooms returned without throwing, so a failed refresh
                        // is not announced.
                        Core.say("Lista de salas atualizada.")
                    } catch (e: Exception) {
                        // A failed refresh leaves the current list as it is.
                    }
                }
            }, 1f),
        )
        listPanel.addView(topRow)
        listPanel.addView(emptyText)
        listPanel.addView(roomsList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Escape hatch when a room is already joined and the list is showing.
        listPanel.addView(Ui.button(act, "Voltar para a sala atual") {
            // While a room is still joined, clearing the flag makes render show the room panel
            // again; the button's "voltar" tag is how render finds it.
            showListWhileInRoom = false
            render()
        }.apply { tag = "voltar" })

        roomPanel.addView(roomTitle)

        val micRow = Ui.row(
            act,
            Ui.weighted(micButton, 1f, Ui.dp(act, 6)),
            Ui.weighted(Ui.button(act, "Sair da sala") { act.lifecycleScopeLaunch { Core.leaveRoom() } }, 1f),
        )
        roomPanel.addView(micRow)

        val infoRow = Ui.row(
            act,
            Ui.weighted(Ui.button(act, "Música do YouTube") {
                // With no joined room the tap does nothing.
                Core.joinedRoom.value?.let { MusicDialog(act, it).show() }
            }, 1f, Ui.dp(act, 6)),
            Ui.weighted(Ui.button(act, "Opções da sala") {
                // This does nothing while no room is joined. joinedRoom is the snapshot taken on entry,
                // so the listed room gives the current people and audio.
                Core.joinedRoom.value?.let { j -> roomOptions(Core.rooms.value.firstOrNull { it.id == j.id } ?: j) }
            }, 1f, Ui.dp(act, 6)),
            Ui.weighted(Ui.button(act, "Lista de salas") { showListWhileInRoom = true; render() }, 1f),
        )
        roomPanel.addView(infoRow)

        roomPanel.addView(Ui.full(Ui.button(act, "Efeitos sonoros (mesa de som)") {
            EffectsUi.board(act)
        }, Ui.dp(act, 4)))

        roomPanel.addView(rosterText)
        roomPanel.addView(Ui.text(act, "Mensagens da sala", 18f).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        })
        // Height 0 with weight 1 lets the feed take whatever space the roster and composer leave.
        roomPanel.addView(feedList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        roomPanel.addView(composer.view)

        // Both panels carry weight 1, but render hides one of them, so the visible panel fills the
        // area under the heading.
        view.addView(listPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        view.addView(roomPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        act.collect(Core.rooms) { list ->
            roomsAdapter.items = list
            // The "no rooms" notice shows only for an empty list.
            emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            render()
        }
        act.collect(Core.joinedRoom) { room ->
            if (room == null) showListWhileInRoom = false
            render()
        }
        act.collect(Core.roomFeed) { feedAdapter.submit(it, feedList) }
        act.collect(Core.voice.micOn) { on ->
            micButton.text = if (on) "Fechar microfone" else "Abrir microfone"
            micButton.contentDescription = if (on) "Microfone aberto. Toque para fechar." else "Microfone fechado. Toque para abrir."
        }
        // Example: people A speaking and B silent gives "Na sala: A (falando), B"; no people
        // clears the text.
        act.collect(Core.voice.roster) { people ->
            rosterText.text = if (people.isEmpty()) "" else
                "Na sala: " + people.joinToString(", ") { it.name + if (it.speaking) " (falando)" else "" }
        }
    }

    fun composerClear() = composer.clear()

    fun render() {
        // Room panel only when joined and not browsing the list: joined with flag false shows the
        // room, joined with flag true or not joined shows the list.
        val joined = Core.joinedRoom.value != null && !showListWhileInRoom
        roomPanel.visibility = if (joined) View.VISIBLE else View.GONE
        listPanel.visibility = if (joined) View.GONE else View.VISIBLE
        // The return button appears only in the joined-and-browsing case, where there is a room to
        // go back to.
        listPanel.findViewWithTag<View>("voltar")?.visibility =
            if (Core.joinedRoom.value != null && showListWhileInRoom) View.VISIBLE else View.GONE
        // With no joined room the old title stays, but its panel is hidden then.
        Core.joinedRoom.value?.let { roomTitle.text = "Sala ${it.title}" }
    }

    /** One line a screen reader reads for a room in the list. */
    private fun describeRoom(r: Room): String {
        // Example: a count of 2 with participants A and B, a password, and not joined gives "T, 2
        // pessoas: A, B, protegida por senha" for a room titled T.
        val people = when {
            r.participantCount == 0 -> "vazia"
            r.participantCount == 1 -> "1 pessoa: " + r.participants.joinToString(", ")
            else -> "${r.participantCount} pessoas: " + r.participants.joinToString(", ")
        }
        val lock = if (r.hasPassword) ", protegida por senha" else ""
        // The "você está aqui" marker is computed when the row is described.
        val mine = if (Core.joinedRoom.value?.id == r.id) ", você está aqui" else ""
        return "${r.title}, $people$lock$mine"
    }

    /**
     * Enters a room, asking for a password when one is needed or the given one was wrong.
     */
    fun enter(r: Room, password: String? = null) {
        // Entry waits on act.withMic before Core.enterRoom is called.
        act.withMic {
            act.lifecycleScopeLaunch {
                when (Core.enterRoom(r, password)) {
                    // The typed password is fed back into enter, so a wrong password leads to
                    // another prompt.
                    EnterResult.NEED_PASSWORD, EnterResult.WRONG_PASSWORD ->
                        Ui.askText(ctx, "Senha da sala ${r.title}", "Senha", password = true, ok = "Entrar") {
                            enter(r, it)
                        }
                    EnterResult.OK -> {
                        // A successful entry clears the browsing flag so the room panel shows even
                        // if the list was open.
                        showListWhileInRoom = false
                        render()
                    }
                    else -> Unit
                }
            }
        }
    }

    private fun createRoom() {
        val form = Ui.vertical(ctx, 16)
        val (nameLayout, name) = Ui.input(ctx, "Nome da sala")
        val (passwordLayout, password) = Ui.input(
            ctx, "Senha (deixe vazio para sala aberta)", password = true
        )
        form.addView(nameLayout)
        form.addView(passwordLayout)

        form.addView(
            Ui.text(
                ctx,
                "Áudio da sala (como no TeamTalk). O padrão é voz, 48 kHz, mono, 128 kbps.",
                16f
            )
        )
        // The editor starts from RoomAudio's default values.
        val audioEditor = RoomAudioEditor(ctx, RoomAudio())
        form.addView(audioEditor.view)

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Criar sala")
            .setView(ScrollView(ctx).also { it.addView(form) })
            .setPositiveButton("Criar") { _, _ ->
                val title = name.text?.toString().orEmpty().trim()
                // An empty or blank name is only announced; no room is created.
                if (title.isEmpty()) {
                    Core.say("Digite o nome da sala.", true)
                    return@setPositiveButton
                }
                act.lifecycleScopeLaunch {
                    // The password is passed untrimmed.
                    Core.createRoom(title, password.text?.toString(), audioEditor.value)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
        Appearance.dialog(dialog)
    }

    /**
     * Everything the room can be asked to do. The owner and administrators can
     * also change its audio, rename it and delete it.
     */
    private fun roomOptions(r: Room) {
        val me = Core.me.value
        // Management rights go to administrators and to the room's owner; with no signed-in user
        // nobody can manage.
        val canManage = me != null && (me.isAdmin || r.ownerId == me.id)

        // titles and actions are filled in step, so the index Ui.choose returns picks the matching
        // action.
        val titles = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // The first entry is "leave" for the room being viewed from inside and "enter" for any
        // other room.
        if (Core.joinedRoom.value?.id != r.id) {
            titles += "Entrar na sala"
            actions += { enter(r) }
        } else {
            titles += "Sair da sala"
            actions += { act.lifecycleScopeLaunch { Core.leaveRoom() } }
        }

        // The people entry is offered only when the room lists participant ids.
        if (r.participantIds.isNotEmpty()) {
            titles += "Pessoas na sala (${r.participantCount})"
            actions += { people(r) }
        }

        titles += "Áudio da sala: ${r.audio.describe()}"
        // Everyone gets the audio entry; roomAudio decides between reading the setting aloud and
        // opening the editor.
        actions += { roomAudio(r, canManage) }

        // Measuring real voice quality is offered only for the room currently joined.
        if (Core.joinedRoom.value?.id == r.id) {
            titles += "Qualidade real da voz (medir agora)"
            actions += { act.lifecycleScopeLaunch { Core.announceRealQuality() } }
        }

        if (canManage) {
            titles += "Renomear sala"
            actions += {
                Ui.askText(ctx, "Renomear sala", "Novo nome", initial = r.title, ok = "Renomear") { text ->
                    if (text.isNotBlank()) act.lifecycleScopeLaunch { Core.renameRoom(r, text) }
                }
            }
            titles += "Excluir sala"
            actions += {
                Ui.confirm(ctx, "Excluir sala", "Excluir a sala ${r.title}? Quem estiver nela vai sair.", "Excluir") {
                    act.lifecycleScopeLaunch { Core.deleteRoom(r) }
                }
            }
        }

        Ui.choose(ctx, "Opções da sala ${r.title}", titles) { actions[it]() }
    }

    /**
     * Shows the room's audio and, for the people who manage the room, lets them
     * change it with the same controls new rooms are built with.
     */
    private fun roomAudio(r: Room, canManage: Boolean) {
        // Without management rights the current audio is only spoken, ending with who may change
        // it.
        if (!canManage) {
            Core.say("Áudio da sala ${r.title}: ${r.audio.describe()}. Só quem criou a sala ou um administrador pode mudar.", true)
            return
        }

        val form = Ui.vertical(ctx, 16)
        form.addView(Ui.text(ctx, "Configuração atual: ${r.audio.describe()}."))
        // The editor starts from the room's current audio, so saving without edits sends the same
        // values back.
        val editor = RoomAudioEditor(ctx, r.audio)
        form.addView(editor.view)

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Áudio da sala ${r.title}")
            .setView(ScrollView(ctx).also { it.addView(form) })
            .setPositiveButton("Salvar") { _, _ ->
                act.lifecycleScopeLaunch { Core.changeRoomAudio(r, editor.value) }
            }
            .setNegativeButton("Cancelar", null)
            .show()
        Appearance.dialog(dialog)
    }

    /** The people in this room; an administrator gets user actions for anyone but themselves. */
    private fun people(r: Room) {
        val ids = r.participantIds
        val names = r.participants
        if (ids.isEmpty()) return
        // Labels use the name at the same index when present, otherwise Core.nameOf; with three
        // ids and two names, the third label comes from nameOf.
        val labels = ids.indices.map { names.getOrNull(it) ?: Core.nameOf(ids[it]) }
        Ui.choose(ctx, "Pessoas na sala ${r.title}", labels) { i ->
            val id = ids[i]
            val name = labels[i]
            val me = Core.me.value
            // Administrators get user actions for anyone else; others, and an administrator
            // picking themselves, open an existing contact's conversation or just hear the name.
            if (me?.isAdmin == true && id != me.id) {
                AdminDialogs.userActions(act, id, name)
            } else {
                val contact = Core.contacts.value.firstOrNull { it.id == id }
                if (contact != null) act.openConversation(contact) else Core.say(name)
            }
        }
    }
}
