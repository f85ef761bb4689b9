package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * O relógio da chamada: soma um segundo por vez enquanto o escopo está ativo e a chamada
 * continua conectada.
 */
suspend fun CoroutineScope.runCallTimer() {
  while (isActive && Core.callConnected.value) {
    // The delay comes first, so each increment marks a full elapsed second.
    delay(1000)
    Core.callSeconds.value += 1
  }
}
