/*
 * Admin tools reached from the main activity: pick a person, confirm, then run a server action and
 * report the outcome through Core.say with important set. Every network step runs inside
 * act.lifecycleScopeLaunch. The online and bans lists are fetched first, and a failed fetch ends
 * that flow with a message. The online list feeds into userActions, which offers move, kick and
 * ban for an account id; byEmail targets an e-mail address instead.
 */
package tech.dorravik.gstalk

/**
 * Painel do administrador: chutar, banir e mover pessoas, listar quem esta
 * online, gerir banidos e enviar anuncios.
 */
object AdminDialogs {

    /** Acoes rapidas de uma pessoa conhecida (ja vem com id e nome). */
    fun userActions(act: MainActivity, accountId: String, name: String) {
        // The choice index follows list order: 0 moves, 1 kicks, 2 bans, and any other index does
        // nothing.
        Ui.choose(act, "Administrar $name", listOf(
            "Mover para outra sala",
            "Chutar (desconectar)",
            "Banir (até desbanir)",
        )) { which ->
            when (which) {
                0 -> move(act, accountId, name)
                1 -> Ui.confirm(act, "Chutar $name",
                    "Desconectar $name do servidor agora?", "Chutar") {
                    act.lifecycleScopeLaunch {
                        // Success is reported only when Core.adminAction returns true; a false
                        // result shows no message here.
                        if (Core.adminAction("kick", accountId, null))
                            Core.say("$name foi desconectado.", important = true)
                    }
                }
                2 -> Ui.confirm(act, "Banir $name",
                    "Banir $name? O e-mail dessa pessoa fica bloqueado até alguém desbanir.",
                    "Banir") {
                    act.lifecycleScopeLaunch {
                        if (Core.adminAction("ban", accountId, null))
                            Core.say("$name foi banido.", important = true)
                    }
                }
            }
        }
    }

    private fun move(act: MainActivity, accountId: String, name: String) {
        // The room list is read once, so the index picked below maps into this same snapshot even
        // if Core.rooms changes while the dialog is open.
        val rooms = Core.rooms.value
        if (rooms.isEmpty()) { Core.say("Não há salas para mover.", important = true); return }
        Ui.choose(act, "Mover $name para", rooms.map { it.title }) { i ->
            act.lifecycleScopeLaunch {
                // Targets the account id with no e-mail, and passes the chosen room id as the
                // extra fourth argument.
                if (Core.adminAction("move", accountId, null, rooms[i].id))
                    Core.say("$name foi movido para a sala ${rooms[i].title}.", important = true)
            }
        }
    }

    /** Lista de quem esta online agora, sem a propria conta. */
    fun online(act: MainActivity) {
        act.lifecycleScopeLaunch {
            // On failure the message is shown and the launch block returns, so no dialog opens.
            val list = try { Core.api.adminOnline() } catch (e: Exception) {
                Core.say("Não foi possível listar: ${e.message}", important = true); return@lifecycleScopeLaunch
            }
            // Drops the caller's own entry; if no account is loaded, each accountId is compared
            // against null.
            val others = list.filter { it.accountId != Core.me.value?.id }
            if (others.isEmpty()) { Core.say("Ninguém mais está online.", important = true); return@lifecycleScopeLaunch }
            val names = others.map {
                "${it.label}${if (it.email.isNullOrBlank()) "" else " (${it.email})"}" +
                    if (it.roomTitle.isNullOrBlank()) "" else ", na sala ${it.roomTitle}"
            }
            // The names list is built from others in the same order, so index i picks the matching
            // person.
            Ui.choose(act, "Pessoas online", names) { i -> userActions(act, others[i].accountId, others[i].label) }
        }
    }

    /** Chutar/banir alguem pelo e-mail. */
    fun byEmail(act: MainActivity) {
        Ui.askText(act, "Chutar ou banir por e-mail", "E-mail da pessoa",
            ok = "Continuar") { email ->
            if (email.trim().isEmpty()) return@askText
            Ui.choose(act, email.trim(), listOf("Chutar (desconectar)", "Banir (até desbanir)")) { i ->
                val isKick = i == 0
                act.lifecycleScopeLaunch {
                    // Acts by e-mail, so the account id is null; index 0 kicks and any other index
                    // bans.
                    val ok = Core.adminAction(if (isKick) "kick" else "ban", null, email.trim())
                    if (ok) Core.say(if (isKick) "${email.trim()} foi desconectado." else "${email.trim()} foi banido.", important = true)
                }
            }
        }
    }

    fun bans(act: MainActivity) {
        act.lifecycleScopeLaunch {
            val list = try { Core.api.adminBans() } catch (e: Exception) {
                Core.say("Não foi possível listar: ${e.message}", important = true); return@lifecycleScopeLaunch
            }
            if (list.isEmpty()) { Core.say("Nenhum e-mail banido.", important = true); return@lifecycleScopeLaunch }
            // The label is added in parentheses only when it is non-null, so an empty label still
            // shows "()".
            val labels = list.map { "${it.email}${if (it.label == null) "" else " (${it.label})"}" }
            Ui.choose(act, "Banidos (toque para desbanir)", labels) { i ->
                val ban = list[i]
                Ui.confirm(act, "Desbanir", "Desbanir ${ban.email}?", "Desbanir") {
                    act.lifecycleScopeLaunch {
                        try {
                            // Unbans by the stored e-mail, and any exception becomes a failure
                            // message instead of propagating.
                            Core.api.adminUnban(ban.email)
                            Core.say("${ban.email} foi desbanido.", important = true)
                        } catch (e: Exception) {
                            Core.say("Não foi possível desbanir: ${e.message}", important = true)
                        }
                    }
                }
            }
        }
    }

    fun announce(act: MainActivity) {
        Ui.askText(act, "Anúncio para todos", "Texto do anúncio", ok = "Enviar") { text ->
            if (text.isBlank()) return@askText
            act.lifecycleScopeLaunch {
                try {
                    Core.api.adminAnnounce(text.trim())
                    Core.say("Anúncio enviado para todos os conectados.", important = true)
                } catch (e: Exception) {
                    Core.say("Anúncio não enviado: ${e.message}", important = true)
                }
            }
        }
    }
}
