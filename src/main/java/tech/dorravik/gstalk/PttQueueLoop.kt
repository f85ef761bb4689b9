package tech.dorravik.gstalk

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

/// Enquanto o PTT aguarda a vez, consulta o status a cada 700 ms e ativa a transmissão quando o canal for concedido.
suspend fun pttQueueLoop(scope: CoroutineScope, generation: Int, contact: Profile) {
    // Cancellation passes through; any other error is announced and releases the PTT.
    try {
        while (scope.isActive && generation == Core.sessionGen && Core.pttHeld && Core.pttWaiting.value && Core.pttContact.value?.id == contact.id) {
            delay(700); Core.pttGate.withLock { if (!Core.pttHeld) return@withLock
                val status = Core.api.pttStatus(contact.id)
                // Rechecked after the network call, since the session or hold may have changed
                // while pttStatus was pending.
                if (generation != Core.sessionGen || !Core.pttHeld || !status.isMine) return@withLock
                Core.pttChannel = status.channelKey; Core.activatePtt(contact, status.grantId, status.voice)
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { Core.say("PTT interrompido: ${e.message}", true); Core.releasePtt() }
}
