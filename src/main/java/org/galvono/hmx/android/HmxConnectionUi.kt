/*
 * Gives UI code one view of the connection. phase() combines the stored proxy and VPN phases,
 * description() maps that phase to a string, and profileName() picks the active profile.
 * stateChanged() runs every registered listener on the main thread and then asks the quick
 * settings tile to refresh.
 */
package org.galvono.hmx.android

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.TileService
import java.util.concurrent.CopyOnWriteArraySet

object HmxConnectionUi {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets listeners be added or removed while forEach runs; adding the same
     * lambda twice keeps only one entry.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun stateChanged(context: Context) {
        // Only the application context is captured by the posted task, and any exception from the
        // tile request is swallowed, so the listeners have already run by then.
        val applicationContext = context.applicationContext
        handler.post {
            listeners.forEach { it() }
            runCatching {
                TileService.requestListeningState(
                    applicationContext,
                    ComponentName(applicationContext, HmxQuickSettingsTileService::class.java),
                )
            }
        }
    }

    fun phase(context: Context): HmxConnectionPhase =
        HmxConnectionPhase.from(ProxyStatusStore.read(context).phase, VpnStatusStore.read(context).phase)

    fun profileName(context: Context): String =
        ProfileStore.list(context).firstOrNull { it.active }?.name ?: context.getString(R.string.default_profile_name)

    fun description(context: Context): String =
        context.getString(
            when (phase(context)) {
                HmxConnectionPhase.STOPPED -> R.string.connection_stopped
                HmxConnectionPhase.CONNECTING -> R.string.connection_connecting
                HmxConnectionPhase.CONNECTED -> R.string.connection_running
                HmxConnectionPhase.PROXY_ONLY -> R.string.proxy_running
                HmxConnectionPhase.BLOCKED -> R.string.connection_blocked
                HmxConnectionPhase.ERROR -> R.string.connection_failed
            },
        )
}
