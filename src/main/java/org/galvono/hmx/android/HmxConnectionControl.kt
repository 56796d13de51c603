/*
 * Starts and stops the proxy service from any caller that has a Context. Before connecting it
 * checks three things: that a token exists, that VPN permission is granted and, in selected-apps
 * mode, that at least one active package is chosen. connect records STOPPED for the VPN and
 * CONNECTING for the proxy before it sends ACTION_CONNECT to HmxProxyService. disconnect sends
 * ACTION_DISCONNECT.
 */
package org.galvono.hmx.android

import android.content.Context
import android.content.Intent
import android.net.VpnService

object HmxConnectionControl {
    fun needsSetup(context: Context): Boolean {
        // Any exception while reading the settings or the selection counts as needing setup; the
        // result of profile() is discarded, so that call only matters if it throws.
        return runCatching {
            val store = SettingsStore(context)
            store.profile()
            val selection = VpnSelectionStore.read(context)
            !store.hasToken() ||
                VpnService.prepare(context) != null ||
                selection.mode == VpnMode.SELECTED && VpnSelectionStore.activePackages(context, selection).isEmpty()
        }.getOrDefault(true)
    }

    fun connect(context: Context): Boolean {
        if (!ProfileStore.canSwitch(context)) return true
        if (needsSetup(context)) return false
        VpnStatusStore.write(context, VpnPhase.STOPPED)
        ProxyStatusStore.write(context, ProxyPhase.CONNECTING)
        return try {
            context.startForegroundService(Intent(context, HmxProxyService::class.java).setAction(HmxProxyService.ACTION_CONNECT))
            true
        } catch (e: Exception) {
            // If the service cannot be started, the proxy status becomes ERROR with the exception
            // message, or a generic string when the message is null, and connect returns false.
            ProxyStatusStore.write(context, ProxyPhase.ERROR, e.message ?: context.getString(R.string.proxy_start_failed))
            false
        }
    }

    fun disconnect(context: Context) {
        if (ProfileStore.canSwitch(context)) return
        context.startService(Intent(context, HmxProxyService::class.java).setAction(HmxProxyService.ACTION_DISCONNECT))
    }
}
