package tech.dorravik.gstalk

/** Consulta o servidor por uma versão mais nova do app. Com [manual],
 *  também avisa quando não há atualização ou quando a consulta falha;
 *  fora isso, cada versão é oferecida uma vez só, a menos que seja
 *  [required]. */
suspend fun MainActivity.runCheckUpdate(manual: Boolean, required: Boolean = false) {
    val info = try { Core.api.clientVersion() } catch (e: Exception) {
        if (manual) Core.say("Não foi possível procurar atualização: ${e.message}", true)
        return
    }
    // The installed version is a fixed literal here, and an entry without a download path counts
    // as no update.
    if (!newer(info.latest, "1.2.1")
        || info.downloadPath.isNullOrBlank()) {
        if (manual) Core.say("Você já está com a versão mais nova.", true)
        return
    }
    // Automatic checks skip a version already offered; manual or required checks show the dialog
    // again.
    if (!manual && !required && updateOffered == info.latest) return
    updateOffered = info.latest
    val extra = if (info.notes.isNullOrBlank()) "" else "\n\n${info.notes}"
    val obrigatoria = if (required)
        "\n\nEsta atualização é obrigatória para continuar usando o servidor."
    else ""
    Ui.confirm(this, "Atualização disponível",
        "Há uma versão nova do GS Talk: ${info.latest}. " +
        "Você está com a 1.2.1.$extra$obrigatoria",
        "Baixar e instalar") { download(info) }
}
