/*
 * Calls Core.releasePtt; any exception propagates to the launching coroutine.
 */
package tech.dorravik.gstalk

class ReleasePttCoroutine {
    suspend fun run() {
        Core.releasePtt()
    }
}
