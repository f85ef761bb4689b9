package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/// Renova a concessão do PTT a cada 4 s enquanto transmite e libera o PTT ao se aproximar do limite de 60 s.
suspend fun pttRenewLoop(scope: CoroutineScope) {
    if (!scope.isActive || !Core.pttTransmitting.value) return
    delay(4_000)
    while (Core.pttTransmitting.value) {
        // Checks fall just past each 4 s multiple, so stop from 56 s: the next check would come just
        // past 60 s, over the limit.
        if (System.currentTimeMillis() - Core.pttStarted >= 56_000) {
            Core.releasePtt()
            Core.say("Limite máximo de 60 segundos do PTT atingido.", true)
            return
        }
        val channel = Core.pttChannel
        val grant = Core.pttGrant
        if (channel == null || grant == null) return
        // A failed renewal ends the transmission instead of retrying.
        try { Core.api.pttRenew(channel, grant) } catch (e: Exception) { Core.releasePtt(); return }
        if (!scope.isActive || !Core.pttTransmitting.value) return
        delay(4_000)
    }
}
