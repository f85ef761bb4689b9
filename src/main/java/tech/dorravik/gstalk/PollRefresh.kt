package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Atualização completa periódica. Dois ritmos:
 *   • sem o canal de tempo real e com o app em primeiro plano → 5s;
 *   • caso contrário → 20s.
 *  Não roda se a sessão foi substituída ou deslogou; libera o portão em erro. */
suspend fun CoroutineScope.pollRefresh(gen: Int) {
    with(Core) {
        while (isActive && gen == sessionGen && api.isAuthenticated) {
            // Sem o canal de tempo real e com o app aberto o poll corre mais rápido (5s); senão, 20s.
            val realtimeUp = realtimeConnected.value
            delay(if (realtimeUp || !foreground) 20_000 else 5_000)
            // The session may change or log out during the delay, so recheck before refreshing.
            if (gen != sessionGen || !api.isAuthenticated) break
            // tryLock skips this cycle if another refresh holds the gate.
            if (refreshGate.tryLock()) {
                try { fullRefresh() } finally { refreshGate.unlock() }
            }
        }
    }
}
