/*
 * Posts and cancels every notification the app shows. The constructor registers five channels, one
 * per kind of notification. Each posting method first checks the notification permission through
 * allowed, then builds its notification and posts it under a fixed or per-sender ID, so a newer
 * one replaces the older one. Taps open MainActivity through openApp, and the buttons send
 * broadcasts through action to NotificationActions. A SecurityException thrown while posting is
 * caught and dropped.
 */
package tech.dorravik.gstalk

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class Notifier(private val ctx: Context) {
    private val nm = NotificationManagerCompat.from(ctx)

    /**
     * Channels are created each time a Notifier is built. Android keeps a channel's sound and
     * importance as first created, so later changes to these arguments do not reach existing
     * installs.
     */
    init {
        val manager = ctx.getSystemService(NotificationManager::class.java)

        fun channel(id: String, name: String, importance: Int, vibrate: Boolean, description: String?) {
            val channel = NotificationChannel(id, name, importance)
            if (description != null) channel.description = description
            // Every channel is silent, and only the calls channel turns on vibration.
            channel.setSound(null, null)
            if (vibrate) channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }

        channel(
            CH_SERVICE,
            "GS Talk conectado",
            NotificationManager.IMPORTANCE_LOW,
            false,
            "Mantém o GS Talk recebendo mensagens, PTT e chamadas em segundo plano.",
        )
        channel(CH_MESSAGES, "Mensagens privadas", NotificationManager.IMPORTANCE_HIGH, false, null)
        channel(
            CH_CALLS,
            "Chamadas",
            NotificationManager.IMPORTANCE_HIGH,
            true,
            null,
        )
        channel(CH_PTT, "PTT privado", NotificationManager.IMPORTANCE_HIGH, false, null)
        channel(CH_NOTICES, "Avisos do servidor", NotificationManager.IMPORTANCE_DEFAULT, false, null)
    }

    /**
     * Below Android 13 there is no runtime notification permission, so posting is always allowed
     * there.
     */
    private val allowed: Boolean
        get() =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED

    /**
     * Android treats PendingIntents with the same target and request code as one, and
     * FLAG_UPDATE_CURRENT overwrites its extras. A distinct requestCode therefore keeps each
     * sender's CONTACT extra apart.
     */
    private fun openApp(extra: String? = null, value: String? = null, requestCode: Int = 0): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        extra?.let { intent.putExtra(it, value) }
        return PendingIntent.getActivity(
            ctx,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Request codes 1, 2 and 3 keep the quit, accept and decline broadcasts as separate
     * PendingIntents.
     */
    private fun action(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            requestCode,
            Intent(ctx, NotificationActions::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Ongoing, and set to alert only once, so the repeated updates from updateService change the
     * text without sounding again.
     */
    fun serviceNotification(text: String): android.app.Notification =
        NotificationCompat.Builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("GS Talk")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .addAction(0, "Sair do GS Talk", action(NotificationActions.QUIT, 1))
            .build()

    fun updateService(text: String) {
        if (!allowed) return
        try {
            nm.notify(ID_SERVICE, serviceNotification(text))
        } catch (_: SecurityException) {
        }
    }

    fun privateMessage(senderId: String, title: String, text: String) {
        if (!allowed) return
        val notification = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(
                openApp(extra = MainActivity.EXTRA_CONTACT, value = senderId, requestCode = senderId.hashCode()),
            )
            .build()
        try {
            // The ID keeps one notification per sender, and each new message from that sender
            // replaces it. Masking with 0xffff keeps the value in 1000..66535, for example a hash
            // of -1 gives 66535, so it never reaches the fixed IDs 1 to 4. Two senders whose
            // hashes share the low 16 bits use the same slot.
            nm.notify(ID_MESSAGE_BASE + (senderId.hashCode() and 0xffff), notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Posted as ongoing with a full-screen intent, so the user cannot swipe it away; cancelCall
     * removes it.
     */
    fun incomingCall(callerName: String) {
        if (!allowed) return
        val notification = NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("Chamada de $callerName")
            .setContentText("Toque em Atender ou Recusar.")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openApp(extra = MainActivity.EXTRA_CALL, value = "1", requestCode = ID_CALL))
            .setFullScreenIntent(openApp(extra = MainActivity.EXTRA_CALL, value = "1", requestCode = ID_CALL), true)
            .addAction(0, "Atender", action(NotificationActions.ACCEPT, 2))
            .addAction(0, "Recusar", action(NotificationActions.DECLINE, 3))
            .build()
        try {
            nm.notify(ID_CALL, notification)
        } catch (_: SecurityException) {
        }
    }

    fun cancelCall() = nm.cancel(ID_CALL)

    /**
     * Android removes it by itself after 90 seconds if cancelPtt is not called first.
     */
    fun pttIncoming(fromName: String) {
        if (!allowed) return
        val notification = NotificationCompat.Builder(ctx, CH_PTT)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("PTT privado de $fromName")
            .setContentText("$fromName está falando com você.")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setTimeoutAfter(90_000)
            .setContentIntent(openApp())
            .build()
        try {
            nm.notify(ID_PTT, notification)
        } catch (_: SecurityException) {
        }
    }

    fun cancelPtt() = nm.cancel(ID_PTT)

    fun notice(title: String, text: String) {
        if (!allowed) return
        val notification = NotificationCompat.Builder(ctx, CH_NOTICES)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        try {
            nm.notify(ID_NOTICE, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * This also removes the ongoing service notification.
     */
    fun cancelAll() = nm.cancelAll()

    /**
     * The channel IDs must stay the same across releases, or new channels are created next to the
     * old ones. A fixed notification ID means each new call, PTT or notice replaces the one before
     * it.
     */
    companion object {
        const val CH_SERVICE = "servico"
        const val CH_MESSAGES = "mensagens"
        const val CH_CALLS = "chamadas"
        const val CH_PTT = "ptt"
        const val CH_NOTICES = "avisos"
        const val ID_SERVICE = 1
        const val ID_MESSAGE_BASE = 1000
        const val ID_CALL = 2
        const val ID_PTT = 3
        const val ID_NOTICE = 4
    }
}
