/*
 * Handles the notification's disconnect broadcast by passing it to
 * HmxConnectionControl.disconnect; any other action is ignored.
 */
package org.galvono.hmx.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HmxNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (HmxNotifications.isDisconnect(intent)) HmxConnectionControl.disconnect(context)
    }
}
