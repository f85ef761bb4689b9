/*
 * Long-polls the server stream while this session generation stays current and realtime is
 * supported, sending back the last version and boot values each time. Each snapshot applies its
 * history epoch under the refresh lock, marks the connection up and hands any changed topics and
 * rooms to Core. Failures count up toward a disconnect report and a growing wait between polls.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds

class RealtimeLoop(private val gen: Int) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var version=-1L; var boot:String?=null; var fail=0; var wasConnected=false; var lostPlayed=false
        while(scope.isActive&&gen==Core.sessionGen&&Core.api.isAuthenticated&&Core.realtimeSupported){
            var snap:JSONObject?=null
            try{snap=Core.api.stream(version,boot)}
            catch(e:ApiException){if(e.status==404||e.status==405)Core.realtimeSupported=false else fail++}
            catch(_:Exception){fail++}
            // If the session generation changed during the request, the loop exits at once and
            // leaves the shared connected flag as it is.
            if(gen!=Core.sessionGen)return
            if(snap!=null){
                Core.refreshGate.withLock {
                    try{Core.applyHistoryEpoch(str(snap,"history_epoch"))}catch(_:Exception){}
                }
                // The restored sound plays only after a lost sound was played.
                if(!Core.realtimeConnected.value){Core.realtimeConnected.value=true;if(lostPlayed){Core.sounds.play("connectionRestored");lostPlayed=false};wasConnected=true}
                boot=str(snap,"boot")
                version=long(snap,"v",version)
                val topics=strList(snap,"topics")
                if(topics.isNotEmpty()){
                    Core.applyTopics(topics,strList(snap,"rooms"))
                    // When topics changed, the next poll comes after 250 ms, with no backoff.
                    fail=0; delay(250); continue
                }
                fail=0
            }else{
                // Report disconnected only after two failures in a row.
                if(fail>=2&&Core.realtimeConnected.value){
                    Core.realtimeConnected.value=false
                    if(wasConnected&&!lostPlayed){Core.sounds.play("connectionLost");lostPlayed=true}
                }
                // Back off between 2 and 30 seconds, growing with consecutive failures. For example,
                // 5 failures give a 10 s wait.
                delay(max(2,min(30,fail*2)).seconds)
            }
        }
        Core.realtimeConnected.value=false
    }
}
