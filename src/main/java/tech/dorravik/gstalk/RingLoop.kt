/*
 * Plays ring or ringback sounds every 2.5 seconds while the current call is still ringing, and
 * times the call out 45 seconds after the start time.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.seconds

class RingLoop(private val started:Long, private val outgoing:Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var lastRingOut=0L
        while(scope.isActive){
            val c=Core.call.value?:break
            if(c.state!="ringing")break
            val now=System.currentTimeMillis()
            if(now-started>=45_000L){Core.ringTimeout(c);break}
            if(outgoing){
                // Ringback repeats once at least 4.7 s have passed, so with 2.5 s ticks it plays
                // at 0, 5 and 10 s.
                if(now-lastRingOut>=4_700L){Core.sounds.play("ringback");lastRingOut=now}
            }else{
                Core.sounds.play("ring")
            }
            delay(2.5.seconds)
        }
    }
}
