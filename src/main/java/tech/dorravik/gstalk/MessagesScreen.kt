package tech.dorravik.gstalk

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.LinearLayout

/** Aba Mensagens: lista de contatos e a conversa aberta. */
class MessagesScreen(private val act: MainActivity) {

    val ctx: Context = act
    val view = Ui.vertical(act)

    // -------- contatos --------
    private val listPanel = Ui.vertical(act, 0)
    private val requestsButton = Ui.button(act, "Ver minhas solicitações de amizade") { friendRequests() }
    private val emptyText = Ui.text(act, "Nenhum contato ainda. Adicione pessoas em Ver minhas solicitações de amizade.")
    private val contactsAdapter = DmContacts(act::openConversation, ::contactOptions)
    private val contactsList = Ui.list(act).apply { adapter = contactsAdapter }

    // -------- conversa --------
    private val chatPanel = Ui.vertical(act, 0)
    private val title = Ui.heading(act, "", 20f)
    private val pinnedText = Ui.text(act, "").apply {
        isFocusable = true
        setOnClickListener { Core.dmState.value?.pinned?.let { messageOptions(it) } }
    }
    private val typingText = Ui.text(act, "")
    private val replyText = Ui.text(act, "")
    private val replyBar = Ui.row(act, Ui.weighted(replyText, 1f, Ui.dp(act, 6)),
        Ui.button(act, "Cancelar resposta") { Core.replyTo.value = null })
    val feedAdapter = DmBubbles({ act.lifecycleScopeLaunch { it.playFeedItem() } }, ::messageOptions)
    val feedList = Ui.list(act).apply { adapter = feedAdapter }
    val input = sendField(act, "Mensagem") { send() }
    private val micButton: ImageButton = DmViews.icon(act, R.drawable.ic_dm_mic, "Gravar mensagem de voz") { mic() }

    /** Id do contato cuja conversa está na tela. */
    var displayedPeer: String? = null
    /** O mesmo armazenamento de rascunhos do Core (podado ao recarregar contatos, limpo ao sair). */
    val draftByPeer: MutableMap<String, String> = Core.dmDrafts
    // True enquanto o texto do campo é trocado pelo código, para não contar como digitação.
    private var restoring = false

    init {
        view.addView(Ui.heading(act, "Mensagens"))
        listPanel.addView(Ui.full(requestsButton))
        listPanel.addView(emptyText)
        listPanel.addView(contactsList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        chatPanel.addView(Ui.row(act,
            DmViews.icon(act, R.drawable.ic_dm_back, "Voltar para os contatos") { Core.closeConversation() },
            Ui.weighted(title, 1f),
            DmViews.icon(act, R.drawable.ic_dm_phone, "Ligar", ::call),
            DmViews.icon(act, R.drawable.ic_dm_video, "Chamada de vídeo", ::videoCall),
            DmViews.icon(act, R.drawable.ic_dm_search, "Buscar na conversa", ::searchDialog),
        ))
        chatPanel.addView(pinnedText)
        chatPanel.addView(typingText)
        chatPanel.addView(replyBar)
        chatPanel.addView(feedList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        chatPanel.addView(Ui.row(act,
            DmViews.icon(act, R.drawable.ic_dm_attach, "Anexar arquivo") { attach() },
            DmViews.icon(act, R.drawable.ic_dm_emoji, "Emojis", ::emojiMenu),
            Ui.weighted(input, 1f),
            DmViews.icon(act, R.drawable.ic_dm_send, "Enviar") { send() },
            micButton,
        ))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Só caracteres inseridos pela pessoa contam como digitação.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!restoring && count > 0 && displayedPeer != null) Core.typingNow()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        view.addView(listPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        view.addView(chatPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // messagesVisible acompanha a conversa estar de fato na tela (aba, painel, janela).
        // O ouvinte sai com a view, para que uma tela antiga (de um login anterior) não mexa no flag.
        val layout = ViewTreeObserver.OnGlobalLayoutListener { updateVisible() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.viewTreeObserver.addOnGlobalLayoutListener(layout); updateVisible() }
            override fun onViewDetachedFromWindow(v: View) { v.viewTreeObserver.removeOnGlobalLayoutListener(layout); Core.messagesVisible = false }
        })

        act.collect(Core.contacts) { renderContacts() }
        act.collect(Core.unread) { renderContacts() }
        act.collect(Core.conversationPreviews) { renderContacts() }
        act.collect(Core.me) { renderContacts() }
        act.collect(Core.activeContact) { showConversation(it); renderContacts() }
        act.collect(Core.friendRequests) { r ->
            requestsButton.text = "Ver minhas solicitações de amizade" +
                if (r.incoming.isEmpty()) "" else " (${r.incoming.size} recebida${if (r.incoming.size == 1) "" else "s"})"
        }
        act.collect(Core.dmFeed) { list ->
            val grew = list.size > feedAdapter.itemCount
            feedAdapter.submitList(list) { if (grew && list.isNotEmpty()) feedList.scrollToPosition(list.size - 1) }
        }
        act.collect(Core.dmState) { s ->
            val pinned = s?.pinned
            pinnedText.text = pinned?.let { "Mensagem fixada: ${it.file?.name ?: it.text}" }.orEmpty()
            pinnedText.visibility = if (pinned != null) View.VISIBLE else View.GONE
            typingText.text = if (s?.typing == true) "${Core.activeContact.value?.label ?: "O contato"} está digitando..." else ""
            typingText.visibility = if (s?.typing == true) View.VISIBLE else View.GONE
        }
        act.collect(Core.replyTo) { m ->
            replyText.text = m?.let { "Respondendo a ${Core.nameOf(it.senderId)}: ${(it.file?.name ?: it.text).take(100)}" }.orEmpty()
            replyBar.visibility = if (m != null) View.VISIBLE else View.GONE
        }
        act.collect(Core.recording) { on ->
            micButton.setImageResource(if (on) R.drawable.ic_dm_stop else R.drawable.ic_dm_mic)
            val label = if (on) "Parar e enviar mensagem de voz" else "Gravar mensagem de voz"
            micButton.contentDescription = label
            micButton.tooltipText = label
        }
    }

    private fun renderContacts() {
        val mine = Core.me.value?.id
        val previews = Core.conversationPreviews.value
        val unread = Core.unread.value
        val open = Core.activeContact.value?.id
        // Conversa mais recente primeiro, depois online, depois nome.
        val order = MessagesScreenThenByLabel(MessagesScreenThenByOnline(MessagesScreenDescendingPreview(previews)))
        val people = Core.contacts.value.filter { it.id != mine }.sortedWith(order)
        contactsAdapter.submitList(people.map { DmContactRow(it, previews[it.id], unread[it.id] ?: 0, it.id == open) })
        emptyText.visibility = if (people.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Troca o painel e guarda ou restaura o rascunho de cada contato. */
    private fun showConversation(p: Profile?) {
        if (p?.id != displayedPeer) {
            displayedPeer?.let { old ->
                val text = input.text.toString()
                if (text.isBlank()) draftByPeer.remove(old) else draftByPeer[old] = text
            }
            displayedPeer = p?.id
            restoring = true
            input.setText(p?.let { draftByPeer[it.id] }.orEmpty())
            input.setSelection(input.text.length)
            restoring = false
        }
        title.text = p?.let { "${it.label}, ${if (it.online) "online" else "offline"}" }.orEmpty()
        chatPanel.visibility = if (p != null) View.VISIBLE else View.GONE
        listPanel.visibility = if (p != null) View.GONE else View.VISIBLE
        updateVisible()
    }

    private fun updateVisible() {
        val shown = displayedPeer != null && feedList.isShown
        if (shown == Core.messagesVisible) return
        Core.messagesVisible = shown
        if (shown) Core.onMessagesShown()
    }

    private fun send() {
        val peer = displayedPeer ?: return
        val text = input.text.toString()
        // Mensagem vazia não é enviada.
        if (text.isBlank()) return
        act.lifecycleScopeLaunch { sendTextAction(text, peer) }
    }

    private fun attach() {
        if (displayedPeer == null) return
        act.pickFile(arrayOf("*/*")) { uri, name, size, mime ->
            act.lifecycleScopeLaunch { sendAttachment(uri, name, size, mime) }
        }
    }

    private fun mic() {
        if (Core.recording.value) act.lifecycleScopeLaunch { stopRecordingAction() }
        else act.withMic { Core.startRecording() }
    }

    fun call() {
        val p = Core.activeContact.value ?: return
        act.withMic { act.lifecycleScopeLaunch { callContact(p) } }
    }

    fun videoCall() {
        val p = Core.activeContact.value ?: return
        act.withMic { act.withCamera { act.lifecycleScopeLaunch { videoCallAction(p) } } }
    }

    fun searchDialog() {
        val p = Core.activeContact.value ?: return
        Ui.askText(ctx, "Buscar na conversa com ${p.label}", "Texto", ok = "Buscar") { q ->
            if (q.isNotBlank()) act.lifecycleScopeLaunch { runSearch(p, q) }
        }
    }

    fun emojiMenu() {
        val emojis = listOf("😀" to "sorriso", "😂" to "rindo", "😉" to "piscada", "😍" to "apaixonado", "😢" to "chorando",
            "😮" to "surpreso", "😡" to "bravo", "👍" to "joinha", "👏" to "palmas", "🙏" to "por favor", "❤️" to "coração",
            "🎉" to "festa", "🔥" to "fogo", "👋" to "tchau")
        Ui.choose(ctx, "Emojis", emojis.map { "${it.first} ${it.second}" }) { i ->
            val start = input.selectionStart.coerceAtLeast(0)
            val end = input.selectionEnd.coerceAtLeast(0)
            input.text.replace(minOf(start, end), maxOf(start, end), emojis[i].first)
            input.requestFocus()
        }
    }

    /** Responder, editar, copiar, encaminhar, fixar, apagar e baixar; só o que cabe à mensagem. */
    fun messageOptions(m: Message) {
        val mine = m.senderId == Core.me.value?.id
        val pinned = Core.dmState.value?.pinned?.id == m.id
        val file = m.file
        val titles = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        if (!m.deleted) {
            titles += "Responder"
            actions += { Core.replyTo.value = m; input.requestFocus(); Core.say("Respondendo a ${Core.nameOf(m.senderId)}.") }
            if (mine && file == null) {
                titles += "Editar"
                actions += {
                    Ui.askText(ctx, "Editar mensagem", "Texto", m.text, ok = "Salvar") { t ->
                        if (t.isNotBlank()) act.lifecycleScopeLaunch { editDmAction(m, t) }
                    }
                }
            }
            if (m.text.isNotEmpty()) {
                titles += "Copiar"
                actions += {
                    ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Mensagem", m.text))
                    Core.say("Mensagem copiada.")
                }
            }
            titles += "Encaminhar"
            actions += {
                val people = Core.contacts.value.filter { it.id != Core.me.value?.id }
                if (people.isEmpty()) Core.say("Nenhum contato para encaminhar.", true)
                else Ui.choose(ctx, "Encaminhar para", people.map { it.label }) { i -> act.lifecycleScopeLaunch { m.forwardMessage(people, i) } }
            }
            titles += if (pinned) "Desafixar" else "Fixar"
            actions += { act.lifecycleScopeLaunch { pinDmAction(pinned, m) } }
            if (file != null && file.available) {
                titles += "Baixar arquivo"
                actions += {
                    act.saveFile(file.name, file.mime.ifBlank { "application/octet-stream" }) { uri ->
                        act.lifecycleScopeLaunch { downloadMessageFile(m, uri) }
                    }
                }
            }
        }
        titles += "Apagar para mim"
        actions += { act.lifecycleScopeLaunch { deleteDmAction(m) } }
        if (mine && !m.deleted) {
            titles += "Apagar para todos"
            actions += {
                Ui.confirm(ctx, "Apagar para todos", "Apagar esta mensagem para você e para quem recebeu?", "Apagar") {
                    act.lifecycleScopeLaunch { deleteDmForAllAction(m) }
                }
            }
        }
        Ui.choose(ctx, "Opções da mensagem", titles) { actions[it]() }
    }

    fun contactOptions(p: Profile) {
        val titles = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        titles += "Abrir conversa"; actions += { act.openConversation(p) }
        titles += "Ligar"; actions += { act.withMic { act.lifecycleScopeLaunch { p.startCallFromActions() } } }
        titles += "Chamada de vídeo"; actions += { act.withMic { act.withCamera { act.lifecycleScopeLaunch { videoCallAction(p) } } } }
        if (Core.call.value != null) {
            titles += "Convidar para a chamada atual"; actions += { act.lifecycleScopeLaunch { p.inviteContact() } }
        }
        if (p.hasPhoto) {
            titles += "Ver foto"; actions += { ProfilePhotos.show(act, p) }
        }
        titles += "Remover amizade"
        actions += {
            Ui.confirm(ctx, "Remover amizade", "Remover ${p.label} dos seus contatos?", "Remover") {
                act.lifecycleScopeLaunch { Core.friendship("remove", p.id) }
            }
        }
        if (Core.me.value?.isAdmin == true && p.id != Core.me.value?.id) {
            titles += "Administração"; actions += { AdminDialogs.userActions(act, p.id, p.label) }
        }
        Ui.choose(ctx, "Opções de ${p.label}", titles) { actions[it]() }
    }

    /** Solicitações recebidas (aceitar ou recusar), enviadas (cancelar) e Adicionar contato. */
    private fun friendRequests() {
        act.lifecycleScopeLaunch {
            try { Core.loadFriendRequests() } catch (e: Exception) { Core.say("Não foi possível atualizar as solicitações: ${e.message}", true) }
            val r = Core.friendRequests.value
            val titles = listOf("Adicionar contato") + r.incoming.map { "Recebida de ${it.label}" } + r.outgoing.map { "Enviada para ${it.label}" }
            Ui.choose(ctx, "Solicitações de amizade", titles) { i ->
                when {
                    i == 0 -> addContact()
                    i <= r.incoming.size -> {
                        val u = r.incoming[i - 1]
                        Ui.choose(ctx, "Solicitação de ${u.label}", listOf("Aceitar", "Recusar")) { k ->
                            act.lifecycleScopeLaunch { Core.friendship(if (k == 0) "accept" else "decline", u.id) }
                        }
                    }
                    else -> {
                        val u = r.outgoing[i - 1 - r.incoming.size]
                        Ui.choose(ctx, "Solicitação para ${u.label}", listOf("Cancelar solicitação")) {
                            act.lifecycleScopeLaunch { Core.friendship("cancel", u.id) }
                        }
                    }
                }
            }
        }
    }

    private fun addContact() {
        Ui.askText(ctx, "Adicionar contato", "Nome ou usuário", ok = "Buscar") { q ->
            if (q.isBlank()) return@askText
            act.lifecycleScopeLaunch {
                val users = try { Core.api.searchUsers(q) } catch (e: Exception) {
                    Core.say("Erro na busca: ${e.message}", true); return@lifecycleScopeLaunch
                }
                if (users.isEmpty()) { Core.say("Ninguém encontrado.", true); return@lifecycleScopeLaunch }
                Ui.choose(ctx, "Enviar solicitação de amizade", users.map { it.label }) { i ->
                    act.lifecycleScopeLaunch { Core.friendship("send", users[i].id) }
                }
            }
        }
    }
}
