package tech.dorravik.gstalk

/** Atende a chamada que está tocando para este usuário e conecta a voz; em caso de erro toca o som de erro e avisa. */
suspend fun acceptRingingCall() {
  val c = Core.call.value ?: return
  // Only a call still ringing for this user goes ahead.
  if (c.state != "ringing" || c.calleeId != Core.me.value?.id) return
  try {
    val accepted = Core.api.callAction(c.id, "accept")
    Core.call.value = accepted
    // Ringing stops only after the server accepts.
    Core.stopRing(); Core.notifier.cancelCall()
    Core.connectCallVoice(accepted)
  } catch (e: Exception) { Core.sounds.play("error"); Core.say("Não foi possível atender: ${e.message}", true) }
}
