package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/// Toca o som de início e captura o microfone em paralelo ao pedido do PTT; o segundo valor diz se a captura deu certo.
suspend fun startPttAcquire(scope: CoroutineScope, ready: Boolean, contact: Profile): Pair<PttAcquire, Boolean> {
    var capture: Deferred<Boolean>? = null
    if (ready) { Core.sounds.play("pttStart"); Core.pttStartSounded = true; capture = scope.async { Core.preparePttMic() } }
    // The acquire request runs while mic capture proceeds; when not ready, capture is reported as
    // false.
    return Pair(Core.api.pttAcquire("dm", contact.id), capture?.await() ?: false)
}
