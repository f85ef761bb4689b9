/*
 * Builds the scrolling profile screen: a summary text plus buttons that open dialogs for the
 * photo, display name, username, password and logout. Each name edit sends one field to Core.api
 * and stores the returned profile in Core.me. The collector set up in init watches Core.me, so
 * every store redraws the summary and shows or hides the photo button. The password dialog checks
 * its two new-password fields locally before any request is made.
 */
package tech.dorravik.gstalk

import android.view.View
import android.widget.ScrollView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Tela "Perfil": nome (editável), foto (editável e visualizável), usuário, troca de senha e sair da conta. */
class ProfileScreen(private val act: MainActivity) {

    /**
     * Root view for the host to display; every row is added to box inside it.
     */
    val view: ScrollView
    private val box = Ui.vertical(act)
    private val info = Ui.text(act, "", 17f)

    init {
        view = ScrollView(act).apply { addView(box) }
        box.addView(Ui.heading(act, "Perfil"))
        box.addView(info)

        box.addView(
            Ui.full(
                Ui.button(act, "Escolher foto de perfil") { ProfilePhotos.choose(act) },
                Ui.dp(act, 8)
            )
        )
        // Kept in a local so the Core.me collector can hide it; a click does nothing while no
        // profile is loaded.
        val seeAvatarButton = Ui.button(act, "Ver minha foto de perfil") {
            Core.me.value?.let { ProfilePhotos.show(act, it) }
        }
        box.addView(Ui.full(seeAvatarButton, Ui.dp(act, 8)))

        box.addView(Ui.full(Ui.button(act, "Mudar nome de exibição") { editName() }, Ui.dp(act, 8)))
        box.addView(Ui.full(Ui.button(act, "Mudar nome de usuário") { editUsername() }, Ui.dp(act, 8)))
        box.addView(Ui.full(Ui.button(act, "Trocar senha") { changePassword() }, Ui.dp(act, 8)))
        box.addView(
            Ui.full(
                Ui.button(act, "Sair da conta") {
                    Ui.confirm(
                        act, "Sair da conta",
                        "Sair da sua conta neste celular? Você vai parar de receber mensagens, PTT e chamadas.",
                        "Sair"
                    ) {
                        act.lifecycleScopeLaunch { Core.logout(null) }
                    }
                },
                Ui.dp(act, 24)
            )
        )

        // A null profile clears the text and hides the photo button; otherwise the button shows
        // only when hasPhoto is true.
        act.collect(Core.me) { profile ->
            seeAvatarButton.visibility = if (profile?.hasPhoto == true) View.VISIBLE else View.GONE
            info.text = profile?.let {
                buildString {
                    append("Nome: ${it.label}\n")
                    append("Usuário: @${it.username}\n")
                    if (it.isAdmin) append("Você é administrador do servidor.\n")
                    append("Versão do app: 1.2.1")
                }
            } ?: ""
        }
    }

    private fun editName() {
        // No dialog opens before a profile exists; a missing displayName prefills an empty field.
        val p = Core.me.value ?: return
        Ui.askText(act, "Nome de exibição", "Nome", p.displayName ?: "", ok = "Salvar") { name ->
            act.lifecycleScopeLaunch {
                try {
                    // A null username leaves it out of the update; assigning the result to Core.me
                    // makes the collector refresh the summary.
                    Core.me.value = Core.api.updateProfile(name.trim(), null)
                    Core.say("Nome atualizado.")
                } catch (e: Exception) {
                    Core.sounds.play("error"); Core.say("Não foi possível salvar: ${e.message}", true)
                }
            }
        }
    }

    private fun editUsername() {
        val p = Core.me.value ?: return
        Ui.askText(act, "Nome de usuário", "Usuário (sem @)", p.username, ok = "Salvar") { u ->
            act.lifecycleScopeLaunch {
                try {
                    // Trims first, then drops one leading @, so " @ana " becomes "ana", while
                    // "@@ana" keeps one @.
                    Core.me.value = Core.api.updateProfile(null, u.trim().removePrefix("@"))
                    Core.say("Usuário atualizado.")
                } catch (e: Exception) {
                    Core.sounds.play("error"); Core.say("Não foi possível salvar: ${e.message}", true)
                }
            }
        }
    }

    private fun changePassword() {
        val form = Ui.vertical(act, 16)
        val (l1, current) = Ui.input(act, "Senha atual", password = true)
        val (l2, new1) = Ui.input(act, "Nova senha", password = true)
        val (l3, new2) = Ui.input(act, "Repita a nova senha", password = true)
        form.addView(l1)
        form.addView(l2)
        form.addView(l3)
        val dialog = MaterialAlertDialogBuilder(act)
            .setTitle("Trocar senha")
            .setView(form)
            .setPositiveButton("Trocar") { _, _ ->
                val newPassword = new1.text?.toString() ?: ""
                // Null text counts as empty, so two blank fields match; a mismatch returns without
                // any request being sent.
                if (newPassword != (new2.text?.toString() ?: "")) {
                    Core.say("As senhas novas não são iguais.", true)
                    return@setPositiveButton
                }
                act.lifecycleScopeLaunch {
                    try {
                        // A blank current-password field is sent as an empty string, and any
                        // exception is reported together with an error sound.
                        Core.api.changePassword(current.text?.toString() ?: "", newPassword)
                        Core.say("Senha trocada.", true)
                    } catch (e: Exception) {
                        Core.sounds.play("error"); Core.say("Senha não trocada: ${e.message}", true)
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
        Appearance.dialog(dialog)
    }
}
