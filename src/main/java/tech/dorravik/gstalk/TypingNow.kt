/*
 * Every 180 ms, sends the typing keystroke counts gathered for each key to the server, until none
 * are left or the session generation changes.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class TypingNow(private val generation: Int) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while(scope.isActive&&generation==Core.sessionGen&&Core.pendingTypingKeys.isNotEmpty()){
            delay(180)
            // Copies and then clears the pending counts, so keys added while these are sent wait
            // for the next pass.
            val pending=Core.pendingTypingKeys.toMap().also{Core.pendingTypingKeys.clear()}
            for((k,v) in pending){
                var left=v
                // Send the keystroke count in batches of at most 200.
                while(left>0&&generation==Core.sessionGen){
                    // For example, 450 pending keystrokes go out as 200, 200 and 50.
                    val n=left.coerceAtMost(200)
                    try{Core.api.typing(k,n)}catch(_:Exception){}
                    left-=n
                }
            }
        }
    }
}
