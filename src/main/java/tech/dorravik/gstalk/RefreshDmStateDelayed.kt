package tech.dorravik.gstalk

import kotlinx.coroutines.delay

/** Sete segundos depois do último aviso de "digitando…", faz um refresh do estado de DMs.
 *  Erros do refresh são ignorados. */
suspend fun Core.refreshDmStateDelayed() {
    delay(7000)
    // Cleared only after the full 7s; cancelling during the delay leaves it set.
    typingExpiryJob = null
    try { refreshDmState() } catch (_: Exception) {}
}
