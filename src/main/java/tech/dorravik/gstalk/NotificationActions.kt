/*
 * Turns notification button taps into calls on Core. Each action string here must match the one
 * Notifier puts on its broadcast PendingIntents.
 */
package tech.dorravik.gstalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives notification action buttons: accept/decline an incoming call and quit the app.
 */
class NotificationActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The receiver may run in a process the activity never started; init does nothing twice.
        Core.init(context)
        // Any other action, or a null one, is ignored.
        when (intent.action) {
            ACCEPT -> Core.acceptCall()
            DECLINE -> Core.declineOrEndCall()
            QUIT -> Core.quitApp()
        }
    }

    companion object {
        const val ACCEPT = "tech.dorravik.gstalk.ATENDER"
        const val DECLINE = "tech.dorravik.gstalk.RECUSAR"
        const val QUIT = "tech.dorravik.gstalk.SAIR"
    }
}
