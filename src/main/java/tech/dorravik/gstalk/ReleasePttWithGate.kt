package tech.dorravik.gstalk

import kotlinx.coroutines.sync.withLock

/** Solta o PTT segurando o portão (pttGate), esperando a vez se ele estiver ocupado. */
suspend fun Core.releasePttWithGate() {
    // withLock releases the gate even when stopPttLocked throws.
    pttGate.withLock { stopPttLocked() }
}
