package tech.dorravik.gstalk

/** Encerra a sessão de forma limpa e coerente. */
suspend fun Core.quitAppTeardown() {
    // Invalida todo o trabalho de sessão anterior antes de começar a limpar estado.
    sessionGen++

    // 1) Solta qualquer PTT em andamento e sai do room PTT.
    try { if (pttTransmitting.value) releasePtt() } catch (_: Exception) {}
    // Each teardown call is wrapped on its own, so one failure never skips the later steps.
    try { voice.pttLeave() } catch (_: Exception) {}

    // 2) Sai da perna principal de voz.
    try { voice.leave() } catch (_: Exception) {}

    // 3) Limpa presença: sai da sala (se entrou) e marca offline.
    try { if (joinedRoom.value != null) api.leaveRoomPresence() } catch (_: Exception) {}
    try { api.goOffline() } catch (_: Exception) {}

    // 4) Para o toque, descarta o token de acesso (mantendo o refresh), apaga o estado,
    //    cancela notificações e para o serviço foreground.
    stopRing()
    // Read the refresh token before saveSession overwrites the session, so only the access token
    // is dropped.
    val keepRefresh = prefs.refreshToken
    api.accessToken = null
    prefs.saveSession(null, keepRefresh)
    clearState()
    notifier.cancelAll()
    GsService.stop(app)

    // 5) Avisa a UI.
    loggedOut.tryEmit(null)
}
