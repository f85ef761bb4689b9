package tech.dorravik.gstalk

internal suspend fun MessagesScreen.sendTextAction(text: String, peer: String) {
    // On failure nothing is cleared, so the text stays available to resend.
    val sent = Core.sendDm(text)
    if (sent) {
        // So limpa o campo se o conteúdo dele ainda é o texto que enviei (o usuário pode ter
        // digitado outra coisa durante o envio).
        if (displayedPeer == peer && input.text.toString() == text) {
            input.setText("")
        } else if (draftByPeer[peer] == text) {
            draftByPeer.remove(peer)   // mensagem saiu; não restaurar mais esse texto
        }
    }
}
