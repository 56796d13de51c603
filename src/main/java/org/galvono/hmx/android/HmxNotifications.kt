/*
 * Builds and posts the ongoing connection notification on a low-importance channel without badges.
 * The proxy and the VPN each get their own ID. build() ensures the channel exists, reads the
 * detail from the matching status store and the summary from HmxConnectionUi. It then attaches an
 * open-app tap and a disconnect action, which HmxNotificationActionReceiver recognises through
 * isDisconnect().
 */
package org.galvono.hmx.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object HmxNotifications {
    const val PROXY_ID = 1001
    private const val DISCONNECT = "org.galvono.hmx.android.NOTIFICATION_DISCONNECT"
    private const val CHANNEL = "hmx_connection"

    /**
     * Creating a channel whose ID already exists does not reset the user's settings for it, so
     * build() can call this on every update.
     */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL,
            context.getString(R.string.connection_section_title),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.hmx_notification_channel)
            setShowBadge(false)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun build(context: Context, vpn: Boolean): Notification {
        ensureChannel(context)
        // Distinct request codes keep the two PendingIntents apart; SINGLE_TOP with CLEAR_TOP
        // reuses a running MainActivity instead of stacking a new one.
        val openIntent = PendingIntent.getActivity(
            context, 200,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val disconnectIntent = PendingIntent.getBroadcast(
            context, 202,
            Intent(context, HmxNotificationActionReceiver::class.java).setAction(DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The expanded text is the summary alone when the detail is blank, otherwise the summary
        // followed by the detail on a new line.
        val detail = if (vpn) VpnStatusStore.read(context).detail else ProxyStatusStore.read(context).detail
        val title = context.getString(if (vpn) R.string.hmx_notification_apps else R.string.hmx_notification_proxy)
        val summary = HmxConnectionUi.profileName(context) + " · " + HmxConnectionUi.description(context)
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_hmx_status)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(Notification.BigTextStyle().bigText(if (detail.isBlank()) summary else "$summary\n$detail"))
            .setContentIntent(openIntent)
            .addAction(Notification.Action.Builder(null, context.getString(R.string.connection_disconnect), disconnectIntent).build())
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
            .build()
    }

    fun update(context: Context, vpn: Boolean) {
        // Posting again under the same ID replaces the shown notification instead of adding
        // another one.
        context.getSystemService(NotificationManager::class.java).notify(if (vpn) VPN_ID else PROXY_ID, build(context, vpn))
    }

    fun isDisconnect(intent: Intent?): Boolean = intent?.action == DISCONNECT

    const val VPN_ID = 1002
}
