/*
 * Stores the VPN's phase and a short detail text in preferences. Each write also notifies
 * HmxConnectionUi.
 */
package org.galvono.hmx.android

import android.content.Context

object VpnStatusStore {
    private const val NAME = "hmx_vpn_status"

    fun read(context: Context): VpnStatus {
        val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return VpnStatus(
            phase = runCatching {
                VpnPhase.valueOf(preferences.getString("phase", VpnPhase.STOPPED.name) ?: VpnPhase.STOPPED.name)
            }.getOrDefault(VpnPhase.STOPPED),
            detail = preferences.getString("detail", "") ?: "",
        )
    }

    fun write(context: Context, phase: VpnPhase, detail: String = "") {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString("phase", phase.name)
            .putString("detail", detail.take(160))
            .apply()
        HmxConnectionUi.stateChanged(context)
    }
}
