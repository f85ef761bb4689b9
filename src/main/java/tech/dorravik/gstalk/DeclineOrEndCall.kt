package tech.dorravik.gstalk

/**
 * Recusar ou desligar. Avisa o servidor (falhas são ignoradas) e limpa do lado de cá
 * independente da resposta. Recusa quando a chamada está tocando para este usuário;
 * caso contrário, encerra.
 */
suspend fun declineOrEndCallNow() {
  val c = Core.call.value ?: return
  // Calls that are outgoing or already connected are ended, not declined.
  val ringingHere = c.state == "ringing" && c.calleeId == Core.me.value?.id
  // Errors are dropped so the local cleanup below always runs.
  try { Core.api.callAction(c.id, if (ringingHere) "decline" else "end") } catch (_: Exception) {}
  Core.endCallLocally(if (ringingHere) "Chamada recusada." else "Chamada encerrada.")
}
